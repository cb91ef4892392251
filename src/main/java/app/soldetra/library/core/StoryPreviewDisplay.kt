package app.soldetra.library.core

// Story preview display formats for embeds
enum class StoryPreviewDisplay(val wire: String) {
    /**
     * The wire value, not the constant name, ends up in the preview URL.
     */
    ROUND("round"),
    SQUARE("square")
}
