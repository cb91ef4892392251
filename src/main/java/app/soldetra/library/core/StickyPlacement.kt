package app.soldetra.library.core

// Placement options for the sticky embed.
enum class StickyPlacement(val wire: String) {
    /**
     * wire is the string sent in the options JSON; renaming a constant leaves it unchanged.
     */
    TOP_LEFT("topLeft"),
    TOP_RIGHT("topRight"),
    BOTTOM_LEFT("bottomLeft"),
    BOTTOM_RIGHT("bottomRight")
}
