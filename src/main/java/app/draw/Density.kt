/*
 * Gives the drawing code its own name for DisplayDensity, adding no members.
 */
package app.draw

import metrics.DisplayDensity

interface Density : DisplayDensity
