/*
 * Holds the settings GalleryWidget reads: company, product and moduleId feed analytics and the
 * player, heightPx sizes the container, and the whole object goes to the preview URL builder.
 */
package app.soldetra.library.gallery

import app.soldetra.library.core.GalleryJustify
import app.soldetra.library.core.StoryPreviewAnimation
import app.soldetra.library.core.StoryPreviewDisplay

data class GalleryWidgetConfig(
	val company: String,
	val moduleId: Int,
	val product: String,
	val animations: List<StoryPreviewAnimation>? = null,
	val display: StoryPreviewDisplay? = null,
	val justify: GalleryJustify? = null,
	val borderColor: String? = null,
	val withPlayIcon: Boolean? = null,
	val withRadius: Boolean? = null,
	val withTitle: Boolean? = null,
	val heightPx: Int? = null
)
