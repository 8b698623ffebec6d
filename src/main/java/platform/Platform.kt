package platform

import app.random.RandomBase
import app.random.ThreadLocalRandomSource

/**
 * Implementations this platform (the JVM) provides.
 */
object Platform {
    /**
     * Builds a new ThreadLocalRandomSource on every call.
     */
    fun defaultRandom(): RandomBase = ThreadLocalRandomSource()
}
