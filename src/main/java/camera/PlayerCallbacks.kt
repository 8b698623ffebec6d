package camera

/**
 * Paces decoded frames: each frame is held back until its presentation time, counted from the
 * moment the first frame was shown.
 */
class PlayerCallbacks {
    private var firstPresentationUsec = -1L
    private var startNanos = 0L

    /**
     * Called by the player right before a frame is released to the surface. The first frame goes
     * out at once; a frame 33 ms after it waits until 33 ms have passed since then.
     */
    fun preRender(presentationTimeUsec: Long) {
        if (firstPresentationUsec < 0) {
            firstPresentationUsec = presentationTimeUsec
            startNanos = System.nanoTime()
            return
        }
        val waitNanos = startNanos + (presentationTimeUsec - firstPresentationUsec) * 1000 - System.nanoTime()
        if (waitNanos > 0) {
            Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
        }
    }
}
