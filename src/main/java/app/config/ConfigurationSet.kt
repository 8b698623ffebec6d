/*
 * Holds a mutable list of named integer settings, each with a default, minimum, maximum and
 * current value plus visible and dirty flags. Set equality and hashing key each configuration by
 * name, so list order does not matter. Configuration equality compares all seven fields, so sets
 * with the same names but different current values or flags are unequal.
 */
package app.config

/**
 * A list of [Configuration]s. Two sets are equal when they have the same size and every
 * configuration name maps to an equal configuration in both.
 */
class ConfigurationSet(val configurations: MutableList<Configuration> = ArrayList()) {

    /**
     * Fields are assigned in init from plain constructor parameters. currentValue defaults to
     * defaultValue, so a new configuration reads as its default until setCurrentValue is called.
     */
    class Configuration(
        name: String,
        defaultValue: Int,
        minimumValue: Int,
        maximumValue: Int,
        currentValue: Int = defaultValue,
        visible: Boolean = false,
        dirty: Boolean = false
    ) {

        private val name: String
        private val defaultValue: Int
        private val minimumValue: Int
        private val maximumValue: Int
        private var currentValue: Int
        private var visible: Boolean
        private var dirty: Boolean

        init {
            this.name = name
            this.defaultValue = defaultValue
            this.minimumValue = minimumValue
            this.maximumValue = maximumValue
            this.currentValue = currentValue
            this.visible = visible
            this.dirty = dirty
        }

        fun getName(): String = name

        fun getMinimumValue(): Int = minimumValue
        fun getMaximumValue(): Int = maximumValue
        fun getCurrentValue(): Int = currentValue

        /**
         * Stores the value as given. minimumValue and maximumValue are not consulted and dirty is
         * left unchanged, so callers set that flag themselves.
         */
        fun setCurrentValue(currentValue: Int) {
            this.currentValue = currentValue
        }

        /**
         * Restores defaultValue without touching dirty or visible.
         */
        fun resetToDefault() {
            this.currentValue = defaultValue
        }

        fun isVisible(): Boolean = visible

        fun isDirty(): Boolean = dirty

        fun setDirty(dirty: Boolean) {
            this.dirty = dirty
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Configuration) return false

            if (name != other.name) return false
            if (defaultValue != other.defaultValue) return false
            if (minimumValue != other.minimumValue) return false
            if (maximumValue != other.maximumValue) return false
            if (currentValue != other.currentValue) return false
            if (visible != other.visible) return false
            return dirty == other.dirty
        }

        /**
         * Uses the same seven fields as equals, so equal configurations hash alike; the booleans
         * count as 1 or 0.
         */
        override fun hashCode(): Int {
            var result = name.hashCode()
            result = 31 * result + defaultValue
            result = 31 * result + minimumValue
            result = 31 * result + maximumValue
            result = 31 * result + currentValue
            result = 31 * result + (if (visible) 1 else 0)
            result = 31 * result + (if (dirty) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "Configuration(" +
                "name=$name, " +
                "defaultValue=$defaultValue, " +
                "minimiumValue=$minimumValue, " +
                "maximumValue=$maximumValue, " +
                "currentValue=$currentValue, " +
                "visible=$visible, " +
                "dirty=$dirty" +
                ")"
        }
    }

    /**
     * Checks sizes first, then indexes both lists by name. For each name in this set, a name
     * absent from the other yields null and the comparison fails. For example, [a, b] and [b, a]
     * with equal entries are equal, but changing b's current value in one list makes them unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is ConfigurationSet) {
            return false
        }

        val otherCount = other.configurations.size
        val count = configurations.size
        if (otherCount != count) {
            return false
        }

        val configs = configurations.associateBy { it.getName() }
        val otherConfigs = other.configurations.associateBy { it.getName() }
        for (configName in configs.keys) {
            val otherConfig = otherConfigs[configName]
            val config = configs[configName]
            if (config != otherConfig) {
                return false
            }
        }
        return true
    }

    // Order is ignored here too, as in equals.
    override fun hashCode(): Int = configurations.associateBy { it.getName() }.hashCode()
}
