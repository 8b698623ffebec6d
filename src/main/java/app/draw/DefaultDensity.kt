package app.draw

import metrics.DisplayDensity

/**
 * One pixel per unit, text unscaled. A single instance, so default DrawParams compare equal.
 */
private object UnitDensity : DisplayDensity {
    override fun getDensity(): Float = 1f

    override fun getScale(): Float = 1f
}

fun defaultDensity(): DisplayDensity = UnitDensity
