package app.draw

import geometry.Size
import graphics.Canvas
import metrics.DisplayDensity
import metrics.LayoutDirection

/**
 * Density values are read from drawParams on every call, so a setDensity between draws changes
 * what getDensity and getScale return next.
 */
internal class DrawContext : Density {
    private val drawParams = DrawParams()

    private val drawContext: DrawTarget = object : DrawTarget {
        // Here `this` is the anonymous DrawTarget, not the enclosing DrawContext.
        private val transform = createTransform(this)
    }

    /**
     * Parameters used to issue draw commands: density, layout direction, canvas and size.
     * The setters let the host change them between draws.
     */
    class DrawParams(
        /**
         * Density of the current output display
         */
        private var density: DisplayDensity = defaultDensity(),
        /**
         * Layout direction of the content
         */
        private var layoutDirection: LayoutDirection = LayoutDirection.Ltr,
        /**
         * [Canvas] to issue draw calls against
         */
        private var canvas: Canvas = UnsupportedCanvas(),
        /**
         * Size of current drawing environment
         */
        private var size: Size = Size.Default
    ) {
        fun getDisplayDensity(): DisplayDensity = density

        fun getLayoutDirection(): LayoutDirection = layoutDirection

        fun getCanvas(): Canvas = canvas

        fun getSize(): Size = size

        fun getDensityAlias(): DisplayDensity = density

        fun setCanvas(canvas: Canvas) {
            this.canvas = canvas
        }

        fun setDensity(density: DisplayDensity) {
            this.density = density
        }

        fun setLayoutDirection(layoutDirection: LayoutDirection) {
            this.layoutDirection = layoutDirection
        }

        fun setSize(size: Size) {
            this.size = size
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DrawParams) return false

            if (density != other.density) return false
            // Unlike the other fields, layoutDirection is compared by reference.
            if (layoutDirection !== other.layoutDirection) return false
            if (canvas != other.canvas) return false
            if (size != other.size) return false

            return true
        }

        override fun hashCode(): Int {
            // Uses the same four fields as equals, so equal params hash equally.
            var result = density.hashCode()
            result = 31 * result + layoutDirection.hashCode()
            result = 31 * result + canvas.hashCode()
            result = 31 * result + size.hashCode()
            return result
        }

        override fun toString(): String {
            return "DrawParams(density=$density, layoutDirection=$layoutDirection, canvas=$canvas, " +
                    "size=$size)"
        }
    }

    /**
     * Returns the live instance, so its setters change this context directly.
     */
    fun getDrawParams(): DrawParams = drawParams

    /**
     * Density of the current output display, taken from the draw parameters
     */
    override fun getDensity(): Float = drawParams.getDensityAlias().getDensity()

    override fun getScale(): Float = drawParams.getDensityAlias().getScale()
}
