/*
 * Implements the seven Canvas operations shown (drawing, clipping, save and restore, translation,
 * and depth toggling) so that each throws with no message. DrawContext.DrawParams uses an instance
 * as its default canvas, so a draw issued before setCanvas fails at once.
 */
package app.draw

import graphics.Canvas
import graphics.Paint
import graphics.Path

/**
 * [Canvas] that supports no operation; every call throws [UnsupportedOperationException].
 */
internal class UnsupportedCanvas : Canvas {

    override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
        throw UnsupportedOperationException()
    }

    override fun clipPath(path: Path, clipMode: Int) {
        throw UnsupportedOperationException()
    }

    override fun save() {
        throw UnsupportedOperationException()
    }

    override fun restore() {
        throw UnsupportedOperationException()
    }

    override fun translate(dx: Float, dy: Float) {
        throw UnsupportedOperationException()
    }

    override fun enableDepth() {
        throw UnsupportedOperationException()
    }

    override fun disableDepth() {
        throw UnsupportedOperationException()
    }
}
