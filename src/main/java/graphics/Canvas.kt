/*
 * Declares the calls a canvas accepts: rectangles, path clipping, save and restore, translation
 * and depth switching.
 */
package graphics

/**
 * Target of draw commands.
 */
interface Canvas {
    fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint)

    fun clipPath(path: Path, clipMode: Int)

    fun save()

    fun restore()

    fun translate(dx: Float, dy: Float)

    fun enableDepth()

    fun disableDepth()
}
