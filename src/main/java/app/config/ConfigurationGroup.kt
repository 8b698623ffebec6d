/*
 * Pairs a named ConfigurationSet with a pro flag and an int thumbnail. resetAll walks every
 * configuration and restores its default current value, leaving dirty and visible flags as they
 * were.
 */
package app.config

abstract class ConfigurationGroup(
    private val name: String,
    private val configurationSet: ConfigurationSet,
    private val pro: Boolean,
    private val thumbnail: Int
) {

    fun getName(): String = name
    fun getConfigurationSet(): ConfigurationSet = configurationSet
    fun isPro(): Boolean = pro
    fun getThumbnail(): Int = thumbnail

    fun resetAll() {
        configurationSet.configurations.forEach {
            it.resetToDefault()
        }
    }
}
