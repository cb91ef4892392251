/*
 * Builds widget analytics events and posts them as JSON from a background thread. configure must
 * run first: it stores the config and Android context, creates the session id once, and sets the
 * flag that trackImpression, trackOpen and trackClose check, so events sent before that are
 * dropped. Each payload goes through a Gson round trip to become a plain map. It is then wrapped
 * in a track envelope with per-event metadata and page, device and app context, taken from the
 * current AnalyticsContextProvider or from fixed fallback values. The finished map goes to a
 * single-thread executor that makes one HTTP POST per event. Shared mutable fields are volatile
 * and are written inside synchronized(this).
 */
package app.soldetra.library.core

import android.content.Context
import android.content.res.Configuration
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Analytics manager for Soldetra embed SDK
 */
class AnalyticsManager private constructor() {

    companion object {
        /**
         * The lazy delegate creates one instance per process on first access, so the session id
         * and queue below live only in memory and a new process starts a new session.
         */
        val shared: AnalyticsManager by lazy { AnalyticsManager() }
    }

    /**
     * These fields are written under the object lock but read unlocked by the track methods, which
     * is why they are volatile.
     */
    @Volatile
    private var isInitialized: Boolean = false
    @Volatile
    private var sessionId: String? = null
    @Volatile
    private var config: SoldetraConfig? = null
    @Volatile
    private var contextProvider: AnalyticsContextProvider? = null
    @Volatile
    private var context: Context? = null

    private val gson: Gson = GsonBuilder().create()
    /**
     * One worker thread, so events are posted one at a time in the order they were queued.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Configure the analytics manager
     */
    fun configure(config: SoldetraConfig, context: Context) {
        synchronized(this) {
            this.config = config
            this.context = context
            // Only the first configure creates a session. Later calls replace the config and
            // context but keep sessionId and any existing provider, including one installed
            // through setContextProvider before configure.
            if (!isInitialized) {
                sessionId = UUID.randomUUID().toString()
                isInitialized = true
                if (contextProvider == null) {
                    contextProvider = DefaultAnalyticsContextProvider(context)
                }
            }
        }
    }

    /**
     * Set custom context provider for analytics context
     */
    fun setContextProvider(provider: AnalyticsContextProvider) {
        synchronized(this) {
            this.contextProvider = provider
        }
    }

    /**
     * Get or initialize context provider
     */
    private fun getOrInitializeContextProvider(): AnalyticsContextProvider? {
        synchronized(this) {
            // Lazily creates the default provider from the stored context. This returns null only
            // when no context has been stored yet.
            if (contextProvider == null && this.context != null) {
                contextProvider = DefaultAnalyticsContextProvider(this.context!!)
            }
            return contextProvider
        }
    }

    /**
     * Set current screen for analytics context
     */
    fun setCurrentScreen(screenName: String?) {
        synchronized(this) {
            val provider = this.contextProvider
            val ctx = this.context
            // The provider returned by setScreen replaces the stored one, so screen state follows
            // whatever object setScreen returns. With neither a provider nor a context, the call
            // does nothing.
            if (provider != null) {
                // Use direct context provider state management
                contextProvider = provider.setScreen(screenName)
            } else if (ctx != null) {
                // Fallback to new context provider with screen
                contextProvider = DefaultAnalyticsContextProvider(ctx).setScreen(screenName)
            }
        }
    }

    /**
     * Track impression analytics event
     */
    fun trackImpression(payload: ImpressionEventPayload) {
        // The flag is read without the lock; an event sent before configure is discarded, not
        // queued.
        if (!isInitialized) return
        trackEvent(AnalyticsEvents.IMPRESSION.value, encodePayload(payload))
    }

    /**
     * Track open analytics event
     */
    fun trackOpen(payload: OpenEventPayload) {
        if (!isInitialized) return
        trackEvent(AnalyticsEvents.OPEN.value, encodePayload(payload))
    }

    /**
     * Track close analytics event
     */
    fun trackClose(payload: CloseEventPayload) {
        if (!isInitialized) return
        trackEvent(AnalyticsEvents.CLOSE.value, encodePayload(payload))
    }

    // Generic track event
    private fun trackEvent(eventName: String, properties: Map<String, Any>) {
        // Drops the event if no config has been stored.
        val cfg = this.config ?: return
        val session = this.sessionId ?: UUID.randomUUID().toString()

        // rid is fresh for every event; ts is epoch milliseconds taken at enqueue time, not send
        // time.
        val meta = mapOf(
            "rid" to UUID.randomUUID().toString(),
            "ts" to System.currentTimeMillis(),
            "hasCallback" to false
        )

        // Get current analytics context
        val contextProvider = getOrInitializeContextProvider()
        // A provider is missing only when no context has been stored, in which case the fixed
        // fallback values below are used.
        val context = if (contextProvider != null) {
            AnalyticsContext.from(contextProvider)
        } else {
            // Fallback - create minimal context
            createFallbackContext()
        }

        // Convert AnalyticsContext to Map for JSON serialization
        val contextMap = mapOf(
            "page" to context.page,
            "userAgent" to context.userAgent,
            "locale" to context.locale,
            "library" to context.library,
            "timezone" to context.timezone,
            "project" to context.project,
            "app" to context.app,
            "device" to context.device
        )

        // anonymousId carries the session id, so every event in one process shares it.
        val event = mapOf(
            "type" to "track",
            "event" to eventName,
            "properties" to properties,
            "options" to emptyMap<String, Any>(),
            "userId" to null,
            "anonymousId" to session,
            "meta" to meta,
            "context" to contextMap
        )

        sendAnalyticsEvent(event)
    }

    /**
     * On any serialization failure the event is still sent, with empty properties.
     */
    private fun encodePayload(payload: Any): Map<String, Any> {
        return try {
            val jsonString = gson.toJson(payload)
            // Gson omits null fields by default, so a CloseEventPayload with placement = null
            // produces no "placement" key, while animations = emptyList() produces an empty list.
            val jsonObject = gson.fromJson(jsonString, JsonObject::class.java)
            jsonObjectToMap(jsonObject)
        } catch (e: Exception) {
            Log.w("SoldetraAnalytics", "Failed to encode payload: ${e.message}")
            emptyMap()
        }
    }

    private fun jsonObjectToMap(jsonObject: JsonObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        
        // Strings and booleans are kept as they are and numbers stay as Gson Number values.
        // Objects recurse. Array elements are converted one by one, but an array or JsonNull
        // inside an array becomes its JSON text, for example "[1,2]" or "null".
        for ((key, value) in jsonObject.entrySet()) {
            map[key] = when {
                value.isJsonPrimitive -> {
                    val primitive: JsonPrimitive = value.asJsonPrimitive
                    when {
                        primitive.isString -> primitive.asString
                        primitive.isNumber -> primitive.asNumber
                        primitive.isBoolean -> primitive.asBoolean
                        else -> primitive.asString
                    }
                }
                value.isJsonObject -> jsonObjectToMap(value.asJsonObject)
                value.isJsonArray -> {
                    value.asJsonArray.map { element ->
                        when {
                            element.isJsonPrimitive -> {
                                val primitive: JsonPrimitive = element.asJsonPrimitive
                                when {
                                    primitive.isString -> primitive.asString
                                    primitive.isNumber -> primitive.asNumber
                                    primitive.isBoolean -> primitive.asBoolean
                                    else -> primitive.asString
                                }
                            }
                            element.isJsonObject -> jsonObjectToMap(element.asJsonObject)
                            else -> element.toString()
                        }
                    }
                }
                else -> value.toString()
            }
        }
        
        return map
    }

    /**
     * Create fallback context when no provider is available
     */
    private fun createFallbackContext(): AnalyticsContext {
        // These are fixed placeholders and are not read from the device.
        val pageInfo = mapOf(
            "path" to "/unknown",
            "referrer" to "",
            "search" to "",
            "title" to "Android App - Unknown",
            "url" to "android://unknown/unknown",
            "hash" to "",
            "screen" to "Unknown"
        )

        val libraryInfo = mapOf(
            "name" to "soldetra-embed-android",
            "version" to "1.0.0"
        )

        val appInfo = mapOf(
            "name" to "Android App",
            "version" to "1.0.0",
            "packageName" to "unknown",
            "buildNumber" to "1"
        )

        val deviceInfo = mapOf(
            "model" to "Android Device",
            "os" to "Android",
            "osVersion" to "7.0",
            "apiLevel" to 24,
            "screenWidth" to 1080,
            "screenHeight" to 1920,
            "screenDensity" to 2.0f,
            "screenDensityDpi" to 320,
            "orientation" to Configuration.ORIENTATION_PORTRAIT
        )

        return AnalyticsContext(
            page = pageInfo,
            userAgent = "SoldetraEmbed-Android/1.0.0 (Android App/1.0.0)",
            locale = "en-US",
            library = libraryInfo,
            timezone = "UTC",
            project = "soldetra-widget",
            app = appInfo,
            device = deviceInfo
        )
    }

    private fun sendAnalyticsEvent(event: Map<String, Any?>) {
        // Use direct HTTP call on the background executor
        executor.execute {
            // The connection is declared outside the try so the finally block can disconnect it;
            // it stays null if opening the connection throws.
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://api.data.widget.example/t")
                connection = url.openConnection() as HttpURLConnection

                // Setup request
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "*/*")
                connection.setRequestProperty("Cache-Control", "max-age=0")
                connection.doOutput = true
                // Connecting and reading are each limited to 10000 ms, so a stalled request holds
                // the single worker for up to about 20 seconds and delays every queued event
                // behind it.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // Send JSON payload
                val jsonPayload = gson.toJson(event)
                // The body must be written and the stream closed before responseCode is read,
                // because reading the code completes the request. Kotlin's toByteArray encodes as
                // UTF-8.
                connection.outputStream.use { outputStream ->
                    outputStream.write(jsonPayload.toByteArray())
                }

                // Check response
                val responseCode = connection.responseCode
                // A non-2xx status is only logged and the response body is not read; failed events
                // are not retried.
                if (responseCode in 200..299) {
                    Log.d("SoldetraAnalytics", "Successfully sent event: ${event["event"]}")
                } else {
                    Log.w("SoldetraAnalytics", "Non-2xx response: $responseCode for event: ${event["event"]}")
                }

            } catch (e: Exception) {
                // Any failure, including a timeout, is logged and the event is lost.
                Log.w("SoldetraAnalytics", "HTTP error for event ${event["event"]}: ${e.message}")
            } finally {
                // Runs on success and failure alike, releasing the connection for every queued
                // event.
                connection?.disconnect()
            }
        }
    }
}
