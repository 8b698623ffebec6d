package metrics

/**
 * Density of a display: pixels per density-independent unit, and the extra scale applied to text.
 */
interface DisplayDensity {
    /**
     * Pixels per density-independent unit. For example, 2.5 turns 4 units into 10 px.
     */
    fun getDensity(): Float

    fun getScale(): Float
}
