/*
 * Holds the fields of an impression event; only widgetType and company are required.
 */
package app.soldetra.library.core

data class ImpressionEventPayload(
    val widgetType: WidgetType,
    val company: String,
    val product: String? = null,
    val locale: String? = null,
    val moduleId: String? = null,
    val storyId: String? = null,
    val isAutoplay: Boolean? = null,
)
