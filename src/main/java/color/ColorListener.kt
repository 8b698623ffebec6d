package color

/**
 * Listener for the colors of a [com.bridetec.cameralib.GbView].
 */
interface ColorListener
