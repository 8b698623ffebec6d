package metrics

/**
 * Direction content is laid out in; only left to right is used.
 */
enum class LayoutDirection {
    /**
     * This is the only value, so a when over this enum needs no else branch.
     */
    Ltr
}
