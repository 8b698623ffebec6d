package graphics

/**
 * How a shape is drawn on a [Canvas].
 */
class Paint
