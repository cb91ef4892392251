package app.soldetra.library.core

/**
 * Payload for close events
 */
data class CloseEventPayload(
    val widgetType: WidgetType,
    val company: String,
    val product: String,
    val storyId: String,
    val display: StoryPreviewDisplay,
    val placement: StickyPlacement? = null,
    val animations: List<StoryPreviewAnimation> = emptyList()
)
