package saveable.state

/**
 * Collects the values to save, keyed by name.
 */
interface SaveableStateRegistry {

    /**
     * Returns the values to store, each key with the values of its providers.
     */
    fun performSave(): Map<String, List<Any?>>

    /**
     * Adds [valueProvider] under [key]; [performSave] stores what it gives, after the providers
     * already under that key.
     */
    fun registerProvider(key: String, valueProvider: () -> Any?)
}
