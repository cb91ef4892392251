package app.soldetra.library.core

// Minimal payload to open a story
data class StoryOpenPayload(
    val story: String,
    val moduleId: Int? = null,
    val locale: String? = null
)
