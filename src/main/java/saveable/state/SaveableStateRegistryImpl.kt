/*
 * Registry that holds restored values and value providers per key and merges them in performSave.
 * Saving starts from a copy of the restored map, so keys that no provider claims pass through
 * unchanged, while a key with a provider replaces its restored entry. Each non-null value goes
 * through canBeSaved, and check throws IllegalStateException when it returns false.
 */
package saveable.state

internal class SaveableStateRegistryImpl(
    restoredValues: Map<String, List<Any?>>?,
    private val canBeSaved: (Any) -> Boolean
) : SaveableStateRegistry {
    /**
     * Copied, so the caller's map is never changed; null becomes an empty map.
     */
    private val restoredValues: MutableMap<String, List<Any?>> =
        restoredValues?.let { it.toMutableMap() }
            ?: mutableMapOf()
    private val valueProviders = mutableMapOf<String, MutableList<() -> Any?>>()

    fun canBeSaved(value: Any): Boolean = canBeSaved.invoke(value)

    override fun registerProvider(key: String, valueProvider: () -> Any?) {
        // Duplicate keys are kept, so a second provider for the same key switches that key to the
        // multi-value branch.
        valueProviders.getOrPut(key) { mutableListOf() }.add(valueProvider)
    }

    override fun performSave(): Map<String, List<Any?>> {
        val map = this.restoredValues.toMutableMap()
        valueProviders.forEach { (key, list) ->
            when (list.size) {
                // A single provider that returns null leaves any restored entry for that key in
                // place instead of removing it.
                1 -> {
                    val value = list[0]()
                    if (value != null) {
                        check(canBeSaved(value))
                        map[key] = arrayListOf(value)
                    }
                }
                else -> {
                    // Nulls are kept so positions follow registration order, for example providers
                    // returning 1, null, 2 store [1, null, 2].
                    val arrayList: ArrayList<Any?> = ArrayList(list.size)
                    var i = 0
                    val size = list.size
                    while (i < size) {
                        val value = list[i]()
                        if (value != null) {
                            check(canBeSaved(value))
                        }
                        arrayList.add(value)
                        i++
                    }
                    map[key] = arrayList
                }
            }
        }
        return map
    }
}
