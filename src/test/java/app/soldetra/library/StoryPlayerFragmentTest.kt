package app.soldetra.library

import android.os.Looper
import android.view.View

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
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val added = mutableListOf<AddToCartPayload>()
    private var closed = 0
    private val callbacks = object : StoryPlayerFragment.Callbacks {
        override fun onClose() { closed++ }
        override fun onAddToCart(payload: AddToCartPayload): AddToCartResponse {
            added += payload
            return AddToCartResponse.error("Out of stock")
        }
    }

    private fun show(story: String = "s1"): StoryPlayerFragment {
        val player = StoryPlayerFragment.show(activity, SoldetraConfig("acme", "shop"), StoryOpenPayload(story), callbacks)
        shadowOf(Looper.getMainLooper()).idle()
        return player
    }

    private fun bridge(player: StoryPlayerFragment) =
        shadowOf(playerWebView(player)).getJavascriptInterface("SoldetraBridge") as StoryPlayerFragment.JsBridge

    private fun lastScript(player: StoryPlayerFragment) = shadowOf(playerWebView(player)).lastEvaluatedJavascript

    @Test
    fun showOpensOnePlayerWithPlayerUrlAndForwarderOnlyForPlayerOrigin() {
        val first = show("s1")
        val second = show("s2")
        assertFalse(first.isAdded)
        assertSame(second, activity.supportFragmentManager.findFragmentByTag("SoldetraStoryPlayer"))
        assertTrue(second.dialog!!.isShowing)
        val url = "https://acme.stories.example/shop/story/s2" +
            "?utm_source=app&utm_medium=iframe&cookie_consent=accepted&bundle=story&skip_onboarding=true"
        val webView = playerWebView(second)
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        shadowOf(webView).webViewClient.onPageFinished(webView, "https://elsewhere.example/page")
        assertNull(lastScript(second))
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        assertTrue(lastScript(second).contains("window.soldetraMessageHandler"))
    }

    @Test
    fun addToCartReachesCallbackAndItsResponseIsPostedToThePage() {
        val player = show()
        bridge(player).postMessage(
            """{"type":"addToCart","payload":{
                "variant":{"id":"v1","gtin":"","source":{"provider":"shopify","sku":"A1","qty":2}},
                "product":{"id":"p1","source":{"provider":"shopify"}}}}"""
        )
        assertEquals(
            listOf(AddToCartPayload(
                ProductVariant("v1", null, Source("shopify", mapOf("sku" to "A1"))),
                Product("p1", Source("shopify", emptyMap()))
            )),
            added
        )
        assertTrue(lastScript(player).contains(
            """window.postMessage({"type":"addToCartResponse","payload":{"success":false,"error":"Out of stock"},"source":"soldetra-embed"}, '*');"""
        ))
    }

    @Test
    fun addToCartWithoutProductGetsErrorResponse() {
        val player = show()
        bridge(player).postMessage("""{"type":"addToCart","payload":{"variant":{"id":"v1","source":{"provider":"p"}}}}""")
        assertTrue(added.isEmpty())
        assertTrue(lastScript(player).contains(""""payload":{"success":false,"error":"Invalid payload format"}"""))
    }

    @Test
    fun closeDialogMessageAndBackdropTapCloseThePlayer() {
        for (close in listOf<(StoryPlayerFragment) -> Unit>(
            { bridge(it).postMessage("""{"type":"closeDialog"}""") },
            { it.requireView().findViewById<View>(R.id.backdrop)!!.performClick() }
        )) {
            val player = show()
            val before = closed
            close(player)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(before + 1, closed)
            assertFalse(player.isAdded)
        }
    }
}
