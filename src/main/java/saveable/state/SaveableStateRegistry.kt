package saveable.state

/**
 * Collects the values to save, keyed by name.
 */
interface SaveableStateRegistry {

    /**
     * Returns the values to store, each key with the values of its providers.
     */
    fun performSave(): Map<String, List<Any?>>
}
