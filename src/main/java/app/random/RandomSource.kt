package app.random

import java.util.Random

/**
 * A [RandomBase] whose values come from a [java.util.Random].
 */
abstract class RandomSource : RandomBase() {

    /**
     * The generator every call reads from
     */
    abstract val random: Random

    // The top bits of an int are used, as they are the best distributed ones. A shift by 32 would
    // leave the int unchanged on the JVM, so zero bits are answered directly.
    override fun nextBits(bitCount: Int): Int =
        if (bitCount == 0) 0 else random.nextInt() ushr (32 - bitCount)

    override fun nextInt(): Int = random.nextInt()
}
