package geometry

/**
 * Width and height of a drawing area, in pixels.
 */
data class Size(val width: Float, val height: Float) {
    /**
     * Zero by zero, so a ratio of its width and height is NaN, not an exception.
     */
    companion object {
        /**
         * An empty area, used until the real size is known
         */
        val Default = Size(0f, 0f)
    }
}
