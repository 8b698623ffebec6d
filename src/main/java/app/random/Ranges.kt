package app.random

/**
 * Throws [IllegalArgumentException] unless [from] is below [until], so the range is not empty.
 */
fun checkRange(from: Int, until: Int) {
    require(from < until) { "Random range is empty: [$from, $until)." }
}

/**
 * Index of the highest set bit, the exponent of a power of two. [Int.MIN_VALUE], a span of 2^31
 * wrapped around, gives 31.
 */
fun log2(n: Int): Int = 31 - Integer.numberOfLeadingZeros(n)
