/*
 * Drives the gallery widget inside the example activity under Robolectric. Each test builds a
 * fresh activity, finds the widget's FrameLayout and the preview WebView in it, and takes the
 * JavaScript interface registered as SoldetraPreviewBridge. Tests post messages into that bridge
 * as the preview page would, and openedPlayer idles the main looper before looking up the player
 * fragment by its tag. The top-level view helpers at the end are also used by the analytics and
 * player tests.
 */
package app.soldetra.library

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

import app.soldetra.example.ExampleActivity
import app.soldetra.library.gallery.GalleryWidget
import app.soldetra.library.gallery.GalleryWidgetConfig
import app.soldetra.library.player.StoryPlayerFragment

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryWidgetTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own activity, container,
     * WebView and bridge.
     */
    private val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    private val container = galleryContainer(activity)
    private val webView = container.getChildAt(0) as WebView
    private val bridge = previewBridge(webView)

    private fun openedPlayer(): StoryPlayerFragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag("SoldetraStoryPlayer") as StoryPlayerFragment?
    }

    @Test
    fun galleryViewLoadsPreviewUrlFromConfig() {
        // The options parameter is the URL-encoded JSON
        // {"animations":["autoplay"],"display":"round"} taken from the example's config.
        assertEquals(
            "https://embed.stories.example/company/acme/product/shop/module/42" +
                "?options=%7B%22animations%22%3A%5B%22autoplay%22%5D%2C%22display%22%3A%22round%22%7D",
            shadowOf(webView).lastLoadedUrl
        )
        // The container takes the 480 given as heightPx in the example's config.
        assertEquals(480, container.layoutParams.height)
    }

    @Test
    fun openDialogMessageOpensPlayerWithPlayerUrl() {
        // moduleId 7 and locale fr from the message become the /fr path segment and the module=7
        // query parameter.
        bridge.postMessage("""{"type":"openDialog","payload":{"story":"s1","moduleId":7,"locale":"fr"}}""")
        assertEquals(
            "https://acme.stories.example/fr/shop/story/s1" +
                "?utm_source=app&utm_medium=iframe&cookie_consent=accepted&bundle=story&skip_onboarding=true&module=7",
            shadowOf(playerWebView(openedPlayer()!!)).lastLoadedUrl
        )
    }

    @Test
    fun messagesThatAreNotOpenDialogJsonOpenNothing() {
        // Neither non-JSON text, a blank string nor a JSON message of another type may open a
        // player.
        bridge.postMessage("not json")
        bridge.postMessage(" ")
        bridge.postMessage("""{"type":"closeDialog"}""")
        assertNull(openedPlayer())
    }

    @Test
    fun openDialogWithoutFragmentActivityOpensNothing() {
        // The view gets an application context, not a FragmentActivity, so no player can open; the
        // add-to-cart callback fails the test if it is ever called.
        val widget = GalleryWidget(GalleryWidgetConfig("acme", 1, "shop")) { error("unused") }
        val view = widget.createView(activity.applicationContext) as ViewGroup
        previewBridge(view.getChildAt(0) as WebView).postMessage("""{"type":"openDialog","payload":{"story":"s1"}}""")
        assertNull(openedPlayer())
    }
}

/**
 * The content view's first child is the example's vertical LinearLayout, and its first child is
 * the gallery view.
 */
fun galleryContainer(activity: Activity): FrameLayout =
    (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as FrameLayout

fun previewBridge(webView: WebView) =
    shadowOf(webView).getJavascriptInterface("SoldetraPreviewBridge") as GalleryWidget.PreviewBridge

/**
 * The player's layout holds a webViewContainer FrameLayout whose first child is the player
 * WebView.
 */
fun playerWebView(player: StoryPlayerFragment): WebView =
    player.requireView().findViewById<FrameLayout>(R.id.webViewContainer)!!.getChildAt(0) as WebView
