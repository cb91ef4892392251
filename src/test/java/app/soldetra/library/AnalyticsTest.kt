/*
 * Runs the example activity and the shared analytics manager, then reads the sent events back from
 * a separate collector process. The companion starts that process once for the class, and a daemon
 * thread parses each line it prints into a queue of JSON objects. await drains the queue in
 * arrival order until the wanted event shows up, so any event it skips on the way is gone for
 * later awaits. The page-context test swaps the shared manager's context provider and restores the
 * default one in finally, so other tests keep the default context.
 */
package app.soldetra.library

import android.os.Looper
import android.webkit.WebView

import app.soldetra.example.ExampleActivity
import app.soldetra.library.core.Analytics
import app.soldetra.library.core.AnalyticsContextProvider
import app.soldetra.library.core.AnalyticsManager
import app.soldetra.library.core.CloseEventPayload
import app.soldetra.library.core.DefaultAnalyticsContextProvider
import app.soldetra.library.core.SoldetraConfig
import app.soldetra.library.core.StoryPreviewDisplay
import app.soldetra.library.core.WidgetType

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Events go to the collector stand-in (stubs/AnalyticsCollector.java), run as its own process. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    companion object {
        private lateinit var collector: Process
        private val received = LinkedBlockingQueue<JsonObject>()

        @BeforeClass @JvmStatic
        fun startCollector() {
            // Runs the collector's .java source with the running JVM's own java binary and
            // inherits its stderr into the test output; both paths are relative, so tests must run
            // from the project root.
            collector = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/AnalyticsCollector.java")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            val lines = collector.inputStream.bufferedReader()
            // The collector prints its listening line only after server.start(), so this blocking
            // read waits until it accepts requests; null means the process ended before that.
            assertNotNull("the collector did not start", lines.readLine())
            // As a daemon the reader never keeps the JVM alive, and forEachLine ends once destroy
            // closes the stream; every later line is one POST body, parsed here as a JSON object.
            thread(isDaemon = true) { lines.forEachLine { received += JsonParser.parseString(it).asJsonObject } }
        }

        @AfterClass @JvmStatic
        fun stopCollector() {
            collector.destroy()
        }
    }

    /**
     * A shared singleton, so configuration and providers set by one test stay in force for the
     * next test in the same JVM.
     */
    private val analytics = AnalyticsManager.shared

    /**
     * Waits up to 15 seconds for each queued event and fails with the event name and story when
     * none comes; events that don't match are dropped, and with story null the first event of that
     * name wins.
     */
    private fun await(event: String, story: String? = null): JsonObject {
        while (true) {
            val sent = received.poll(15, TimeUnit.SECONDS) ?: throw AssertionError("no $event for $story")
            val properties = sent["properties"].asJsonObject
            // The story id is read from properties.story, falling back to properties.storyId when
            // that key is absent.
            if (sent["event"].asString == event && (story == null || (properties["story"] ?: properties["storyId"]).asString == story)) return sent
        }
    }

    /**
     * Tracks a gallery close for company acme, product shop and round display, bypassing the
     * player UI.
     */
    private fun trackClose(story: String) =
        analytics.trackClose(CloseEventPayload(WidgetType.GALLERY, "acme", "shop", story, StoryPreviewDisplay.ROUND))

    /**
     * Descends one key per dotted segment while the value is an object and returns the first
     * non-object value as a string straight from at, out of the inline fold;
     * "context.app.packageName" descends context and app, then returns packageName's string, and a
     * path ending on an object yields its JSON text.
     */
    private fun JsonObject.at(path: String): String = path.split('.').fold(this) { o, key ->
        o[key] as? JsonObject ?: return o[key].asString
    }.toString()

    @Test
    fun galleryImpressionOpenAndCloseReachTheCollector() {
        // setup() runs the activity through create, start and resume, so the gallery widget exists
        // and the impression is expected from that alone.
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        // Posts what the preview page sends to open story a1, then idles the main looper so work
        // posted from the bridge runs.
        previewBridge(galleryContainer(activity).getChildAt(0) as WebView).postMessage("""{"type":"openDialog","payload":{"story":"a1"}}""")
        shadowOf(Looper.getMainLooper()).idle()
        trackClose("a1")

        val impression = await("Embed Impression")
        // Numbers and booleans come back as strings through at, so moduleId 42 compares as "42"
        // and autoplay as "true".
        assertEquals(listOf("acme", "shop", "42", "true"), listOf("company", "product", "moduleId", "isAutoplay").map { impression.at("properties.$it") })
        val open = await("Embed Open", "a1")
        val close = await("Embed Close", "a1")
        // The impression, open and close must all share the event type, the impression's
        // anonymousId, the host package name and the device API level.
        for (event in listOf(impression, open, close)) {
            assertEquals("track", event.at("type"))
            assertEquals(impression.at("anonymousId"), event.at("anonymousId"))
            assertEquals(activity.packageName, event.at("context.app.packageName"))
            assertEquals("35", event.at("context.device.apiLevel"))
        }
    }

    @Test
    fun currentScreenAndCustomProviderShapeThePageContext() {
        val context = RuntimeEnvironment.getApplication()
        // Configures the shared manager with the application context before changing the screen.
        analytics.configure(SoldetraConfig("acme", "shop"), context)
        try {
            Analytics.setCurrentScreen("Product Page")
            trackClose("b1")
            val screen = await("Embed Close", "b1")
            // The screen name "Product Page" is expected as the path "/product-page"; only the end
            // of the title is checked.
            assertEquals("/product-page", screen.at("context.page.path"))
            assertTrue(screen.at("context.page.title").endsWith("Product Page"))

            // With a custom provider, its screen and appName shape the page context, giving the
            // title "Host Shop - Checkout", and its packageName replaces the host's.
            analytics.setContextProvider(object : AnalyticsContextProvider {
                override fun getCurrentScreen() = "Checkout"
                override fun setScreen(currentScreen: String?) = this
                override fun getAppContext() = mapOf<String, Any>("packageName" to "com.host.shop", "appName" to "Host Shop")
            })
            trackClose("b2")
            val custom = await("Embed Close", "b2")
            assertEquals(listOf("/checkout", "Host Shop - Checkout", "com.host.shop"),
                listOf("page.path", "page.title", "app.packageName").map { custom.at("context.$it") })
        } finally {
            // Put back a default provider so later tests see the real package name and screen.
            analytics.setContextProvider(DefaultAnalyticsContextProvider(context))
        }
    }
}
