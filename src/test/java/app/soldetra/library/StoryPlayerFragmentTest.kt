/*
 * Tests the story player fragment on its own in a plain FragmentActivity. show opens it through
 * StoryPlayerFragment.show and idles the looper, messages go in through the SoldetraBridge
 * interface, and replies are read back as the last JavaScript the player's WebView evaluated. The
 * callbacks object counts closes, records add-to-cart payloads and always answers "Out of stock",
 * so reply scripts can be matched against that error. Tests cover keeping a single player, the
 * page-finished and navigation hooks, recreation, payload parsing and both ways of closing.
 */
package app.soldetra.library

import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest

import androidx.fragment.app.FragmentActivity

import app.soldetra.library.core.AddToCartPayload
import app.soldetra.library.core.AddToCartResponse
import app.soldetra.library.core.Product
import app.soldetra.library.core.ProductVariant
import app.soldetra.library.core.SoldetraConfig
import app.soldetra.library.core.Source
import app.soldetra.library.core.StoryOpenPayload
import app.soldetra.library.player.StoryPlayerFragment

import java.time.Duration

import kotlin.concurrent.thread

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoryPlayerFragmentTest {
    /**
     * The controller is kept so a test can recreate the activity and then fetch the new instance.
     */
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val added = mutableListOf<AddToCartPayload>()
    private var closed = 0
    private val callbacks = object : StoryPlayerFragment.Callbacks {
        override fun onClose() { closed++ }
        override fun onAddToCart(payload: AddToCartPayload): AddToCartResponse {
            added += payload
            return AddToCartResponse.error("Out of stock")
        }
    }

    /**
     * Idles after show so the fragment's dialog and WebView exist before the test inspects them.
     */
    private fun show(story: String = "s1", moduleId: Int? = null, locale: String? = null): StoryPlayerFragment {
        val player = StoryPlayerFragment.show(activity, SoldetraConfig("acme", "shop"), StoryOpenPayload(story, moduleId, locale), callbacks)
        shadowOf(Looper.getMainLooper()).idle()
        return player
    }

    private fun bridge(player: StoryPlayerFragment) =
        shadowOf(playerWebView(player)).getJavascriptInterface("SoldetraBridge") as StoryPlayerFragment.JsBridge

    private fun lastScript(player: StoryPlayerFragment) = shadowOf(playerWebView(player)).lastEvaluatedJavascript

    /**
     * The variant's blank gtin and numeric qty probe parsing: the expected payload below has gtin
     * null and a source map holding only sku.
     */
    private val addToCartMessage = """{"type":"addToCart","payload":{
        "variant":{"id":"v1","gtin":"","source":{"provider":"shopify","sku":"A1","qty":2}},
        "product":{"id":"p1","source":{"provider":"shopify"}}}}"""

    /**
     * A minimal main-frame GET request, enough for shouldOverrideUrlLoading to decide by URL.
     */
    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun showOpensOnePlayerWithPlayerUrlAndForwarderAndNavigationOnlyForPlayerOrigin() {
        val first = show("s1")
        val second = show("s2")
        // A second show must take the place of the first, so only one player is ever under the
        // tag.
        assertFalse(first.isAdded)
        assertSame(second, activity.supportFragmentManager.findFragmentByTag("SoldetraStoryPlayer"))
        assertTrue(second.dialog!!.isShowing)
        val url = "https://acme.stories.example/shop/story/s2" +
            "?utm_source=app&utm_medium=iframe&cookie_consent=accepted&bundle=story&skip_onboarding=true"
        val webView = playerWebView(second)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // A page finishing on another origin gets no script, while the player URL gets the one
        // that defines window.soldetraMessageHandler.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://elsewhere.example/page")
        assertNull(lastScript(second))
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertTrue(lastScript(second).contains("window.soldetraMessageHandler"))
        // Returning true blocks main-frame navigation away from the player's origin, and false
        // lets the player URL load.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mainFrameRequest("https://elsewhere.example/page")))
        assertFalse(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, mainFrameRequest(url)))
    }

    @Test
    fun recreatedPlayerReloadsItsStoryAndRefusesAddToCartWithoutCallbacks() {
        show("s3", 7, "fr")
        // Recreation destroys the activity and fragment; the restored player must reload story s3
        // with locale fr and module 7.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val player = controller.get().supportFragmentManager.findFragmentByTag("SoldetraStoryPlayer") as StoryPlayerFragment
        assertEquals(
            "https://acme.stories.example/fr/shop/story/s3" +
                "?utm_source=app&utm_medium=iframe&cookie_consent=accepted&bundle=story&skip_onboarding=true&module=7",
            shadowOf(playerWebView(player)).lastLoadedUrl
        )
        bridge(player).postMessage(addToCartMessage)
        // The callbacks object is not carried into the restored fragment, so add-to-cart must be
        // answered with success false and an error.
        assertTrue(lastScript(player).contains("""{"success":false,"error":"""))
    }

    @Test
    fun addToCartReachesCallbackAndItsResponseIsPostedToThePage() {
        val player = show()
        bridge(player).postMessage(addToCartMessage)
        assertEquals(
            listOf(AddToCartPayload(
                ProductVariant("v1", null, Source("shopify", mapOf("sku" to "A1"))),
                Product("p1", Source("shopify", emptyMap()))
            )),
            added
        )
        // The reply goes to the page as a window.postMessage of an addToCartResponse that carries
        // the callback's response, with source soldetra-embed and target '*'.
        assertTrue(lastScript(player).contains(
            """window.postMessage({"type":"addToCartResponse","payload":{"success":false,"error":"Out of stock"},"source":"soldetra-embed"}, '*');"""
        ))
    }

    @Test
    fun addToCartWithoutProductGetsErrorResponse() {
        val player = show()
        // Without a product the callback is never called, and the page still gets an error reply.
        bridge(player).postMessage("""{"type":"addToCart","payload":{"variant":{"id":"v1","source":{"provider":"p"}}}}""")
        assertTrue(added.isEmpty())
        assertTrue(lastScript(player).contains(""""payload":{"success":false,"error":"Invalid payload format"}"""))
    }

    @Test
    fun closeDialogMessageAndBackdropTapCloseThePlayer() {
        // Tries both close paths: closeDialog posted from a background thread and joined, and a
        // click on the backdrop. Each must call onClose once and remove the fragment.
        for (close in listOf<(StoryPlayerFragment) -> Unit>(
            { thread { bridge(it).postMessage("""{"type":"closeDialog"}""") }.join() },
            { it.requireView().findViewById<View>(R.id.backdrop)!!.performClick() }
        )) {
            val player = show()
            val before = closed
            close(player)
            // Runs main-looper work delayed by up to two seconds, so any posted close step
            // finishes before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(before + 1, closed)
            assertFalse(player.isAdded)
        }
    }
}
