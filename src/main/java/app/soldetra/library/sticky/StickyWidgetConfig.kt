/*
 * Bundles three required identifiers with optional preview display settings into one immutable
 * value.
 */
package app.soldetra.library.sticky

import app.soldetra.library.core.StickyPlacement
import app.soldetra.library.core.StoryPreviewAnimation
import app.soldetra.library.core.StoryPreviewDisplay

/**
 * Being a data class, it compares by value and offers copy() to change single fields; any optional
 * field left out stays null.
 */
data class StickyWidgetConfig(
    val company: String,
    val storyId: Int,
    val product: String,
    val animations: List<StoryPreviewAnimation>? = null,
    val display: StoryPreviewDisplay? = null,
    val placement: StickyPlacement? = null,
    val borderColor: String? = null,
    val withPlayIcon: Boolean? = null,
    val withRadius: Boolean? = null,
    val withTitle: Boolean? = null,
    val widthPx: Int? = null,
    val heightPx: Int? = null,
)
