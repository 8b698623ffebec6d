package app.random

import platform.Platform
import java.io.Serializable

/**
 * An abstract class serving as the foundation for the random number generating engines
 */
abstract class RandomBase {

    /**
     * Default [RandomBase], delegating every call to the platform's implementation
     */
    companion object DefaultRandom : RandomBase(), Serializable {
        private val platformImpl = Platform.defaultRandom()

        override fun nextBits(bitCount: Int): Int {
            return platformImpl.nextBits(bitCount)
        }

        override fun nextInt(): Int {
            return platformImpl.nextInt()
        }

        override fun nextIntRange(from: Int, until: Int): Int {
            return platformImpl.nextIntRange(from, until)
        }
    }

    /**
     * Returns an int value holding the next random bits
     *
     * @param bitCount number of random bits to generate
     */
    abstract fun nextBits(bitCount: Int): Int


    /**
     * Returns a random [Int] number.
     */
    abstract fun nextInt(): Int

    /**
     * Returns a random [Int] number.
     *
     * The returned value can be from [from] (inclusive) to [until] (exclusive).
     */
    open fun nextIntRange(from: Int, until: Int): Int {
        checkRange(from, until)
        val n = until - from
        // until - from overflows when the span exceeds Int.MAX_VALUE. For example, from = -3 and
        // until = Int.MAX_VALUE give a negative n. A span of exactly 2^31 wraps to Int.MIN_VALUE
        // and is still treated as a power of two.
        return if (n > 0 || n == Int.MIN_VALUE) {
            // n and -n keeps only the lowest set bit, so it equals n only for powers of two. For
            // example, 8 and -8 = 8, but 6 and -6 = 2.
            if ((n and -n) == n) { // n is a power of 2
                nextBits(log2(n)) + from
            } else {
                var bits: Int
                var value: Int
                do {
                    bits = nextInt() ushr 1
                    value = bits % n
                } while (bits - value + (n - 1) < 0)
                value + from
            }
        } else {
            // The span is wider than Int.MAX_VALUE, so full-range draws land inside it more than
            // half the time.
            var random: Int
            do {
                random = nextInt()
            } while (random !in from until until)
            random
        }
    }
}
