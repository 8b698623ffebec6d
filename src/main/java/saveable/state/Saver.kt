package saveable.state

/**
 * Tells a [Saver] whether a value can be stored as it is.
 */
interface SaverScope {
    fun canBeSaved(value: Any): Boolean
}

/**
 * Converts an [Original] to a [Saveable] that can be stored, and back. A null result means there
 * is nothing to save or to restore.
 */
interface Saver<Original, Saveable : Any> {
    /**
     * Runs with a SaverScope as receiver, so save can ask canBeSaved about what it produces.
     */
    fun SaverScope.save(value: Original): Saveable?

    fun restore(value: Saveable): Original?
}
