package common

/**
 * Looks of the main screen, in the order the skin button cycles through them.
 */
enum class Skin {
    /**
     * The names are lower case, so name() gives "original" and "yellow".
     */
    original,
    yellow
}
