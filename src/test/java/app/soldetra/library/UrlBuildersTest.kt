/*
 * Checks the three URL builders in plain JUnit, without Robolectric. Preview URLs hold only path
 * segments when no option is set, otherwise one URL-encoded JSON options parameter. Player URLs
 * add a locale segment, an optional product segment, a fixed query and an optional module
 * parameter.
 */
package app.soldetra.library

import app.soldetra.library.core.GalleryJustify
import app.soldetra.library.core.SoldetraConfig
import app.soldetra.library.core.StickyPlacement
import app.soldetra.library.core.StoryOpenPayload
import app.soldetra.library.core.StoryPreviewAnimation
import app.soldetra.library.core.buildGalleryPreviewUrl
import app.soldetra.library.core.buildPlayerUrl
import app.soldetra.library.core.buildStickyPreviewUrl
import app.soldetra.library.gallery.GalleryWidgetConfig
import app.soldetra.library.sticky.StickyWidgetConfig

import java.net.URLDecoder

import org.junit.Assert.assertEquals
import org.junit.Test

class UrlBuildersTest {
    /**
     * URL-decodes everything after ?options=; both expectations list keys in alphabetical order,
     * enum values in camelCase, and the gallery's withTitle under the key withStoryTitle.
     */
    private fun options(url: String) = URLDecoder.decode(url.substringAfter("?options="), "UTF-8")

    @Test
    fun galleryPreviewUrl() {
        assertEquals("https://embed.stories.example/company/c/product/p/module/3", buildGalleryPreviewUrl(GalleryWidgetConfig("c", 3, "p")))
        val url = buildGalleryPreviewUrl(GalleryWidgetConfig(
            "c", 3, "p", animations = listOf(StoryPreviewAnimation.PULSE, StoryPreviewAnimation.ON_HOVER),
            justify = GalleryJustify.EVENLY, borderColor = "#\"1\"", withTitle = true, withRadius = false
        ))
        // The quotes inside borderColor must come back escaped, so the options stay valid JSON.
        assertEquals(
            """{"animations":["pulse","onHover"],"borderColor":"#\"1\"","justify":"evenly","withRadius":false,"withStoryTitle":true}""",
            options(url)
        )
    }

    @Test
    fun stickyPreviewUrl() {
        assertEquals("https://embed.stories.example/company/c/product/p/story/9", buildStickyPreviewUrl(StickyWidgetConfig("c", 9, "p")))
        val url = buildStickyPreviewUrl(StickyWidgetConfig("c", 9, "p", placement = StickyPlacement.BOTTOM_RIGHT, withTitle = true, withPlayIcon = true))
        assertEquals("""{"placement":"bottomRight","withPlayIcon":true,"withTitle":true}""", options(url))
    }

    @Test
    fun playerUrl() {
        val query = "?utm_source=app&utm_medium=iframe&cookie_consent=accepted&bundle=story&skip_onboarding=true"
        // A blank locale " " becomes the segment default and a null product adds no segment;
        // locale fr, product p and module 4 give /fr/p and &module=4.
        assertEquals("https://c.stories.example/default/story/s$query", buildPlayerUrl(SoldetraConfig("c"), StoryOpenPayload("s", locale = " ")))
        assertEquals("https://c.stories.example/fr/p/story/s$query&module=4", buildPlayerUrl(SoldetraConfig("c", "p"), StoryOpenPayload("s", 4, "fr")))
    }
}
