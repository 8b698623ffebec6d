package metrics

/**
 * Direction content is laid out in: left to right or right to left.
 */
enum class LayoutDirection {
    Ltr,
    Rtl
}
