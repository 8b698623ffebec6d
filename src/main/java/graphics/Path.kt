package graphics

/**
 * An outline a [Canvas] can clip to.
 */
class Path
