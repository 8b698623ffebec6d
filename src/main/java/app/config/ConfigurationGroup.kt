package app.config

abstract class ConfigurationGroup(
    private val name: String,
    private val configurationFilter: ConfigurationSet,
    private val enabled: Boolean,
    private val order: Int
) {

    fun getName(): String = name
    fun getConfigurationFilter(): ConfigurationSet = configurationFilter
    fun isEnabled(): Boolean = enabled
    fun getOrder(): Int = order

    /**
     * Restores each configuration's defaultValue. The dirty flags are left as they are.
     */
    fun resetAll() {
        configurationFilter.configurations.forEach {
            it.resetToDefault()
        }
    }
}
