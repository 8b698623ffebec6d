package app.random

import java.util.Random

/**
 * A [RandomSource] that keeps a separate [Random] for each thread.
 */
class ThreadLocalRandomSource : RandomSource() {

    /**
     * Holds the [Random] of each thread
     */
    private val storage = RandomStorage()

    /**
     * Creates a new [Random] for each thread that asks for one
     */
    private class RandomStorage : ThreadLocal<Random>() {
        // Called once per thread on its first get. Threads never share a Random, and each reuses
        // its own.
        override fun initialValue(): Random {
            return Random()
        }
    }

    /**
     * Gets [Random] belonging to current thread
     */
    override val random: Random
        get() = storage.get()

}
