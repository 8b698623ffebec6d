/*
 * Builds Saver objects from two lambdas, and save runs with SaverScope as its receiver. AnySaver
 * returns each value unchanged in both directions.
 */
package saveable.state

fun <Original, Saveable : Any> Saver(
    save: SaverScope.(value: Original) -> Saveable?,
    restore: (value: Saveable) -> Original?
): Saver<Original, Saveable> = object : Saver<Original, Saveable> {
    override fun SaverScope.save(value: Original): Saveable? = save.invoke(this, value)
    override fun restore(value: Saveable): Original? = restore.invoke(value)

}

private val AnySaver = Saver<Any?, Any>(save = { it }, restore = { it })
