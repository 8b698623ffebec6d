package app.draw

/**
 * Something draw commands are issued to.
 */
interface DrawTarget

/**
 * The transform applied to the drawing of [target].
 */
class DrawTransform(val target: DrawTarget)

fun createTransform(target: DrawTarget): DrawTransform = DrawTransform(target)
