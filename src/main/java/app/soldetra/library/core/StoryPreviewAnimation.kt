package app.soldetra.library.core

// Animation options for gallery/sticky preview widgets
enum class StoryPreviewAnimation(val wire: String) {
    /**
     * Each wire value goes into the options JSON "animations" array, in list order.
     */
    PULSE("pulse"),
    AUTOPLAY("autoplay"),
    ON_HOVER("onHover")
}
