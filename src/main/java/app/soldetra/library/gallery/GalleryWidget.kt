/*
 * Builds an embeddable gallery view: a FrameLayout hosting a WebView that loads a preview page
 * from a URL built from the config, and records an impression each time the view is created. After
 * every page load, an injected script relays the page's window message events to PreviewBridge, a
 * JavaScript interface object. The bridge parses each message as JSON and, for "openDialog", posts
 * to the main thread to show the story player and record an open event. The player hands
 * add-to-cart requests back to the constructor callback. Opening the player needs the context
 * given to createView to be a FragmentActivity.
 */
package app.soldetra.library.gallery

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity

import app.soldetra.library.core.AddToCartPayload
import app.soldetra.library.core.AddToCartResponse
import app.soldetra.library.core.AnalyticsManager
import app.soldetra.library.core.ImpressionEventPayload
import app.soldetra.library.core.OpenEventPayload
import app.soldetra.library.core.SoldetraConfig
import app.soldetra.library.core.StoryOpenPayload
import app.soldetra.library.core.StoryPreviewAnimation
import app.soldetra.library.core.WidgetType
import app.soldetra.library.core.buildGalleryPreviewUrl
import app.soldetra.library.player.StoryPlayerFragment

import org.json.JSONObject

class GalleryWidget(
	private val config: GalleryWidgetConfig,
	private val addToCartCallback: (AddToCartPayload) -> AddToCartResponse
) {
	private val analytics = AnalyticsManager.shared

	/**
	 * Analytics is configured before trackImpression runs, and each call builds a new container
	 * and WebView and records another impression.
	 */
	fun createView(context: Context): View {
		analytics.configure(SoldetraConfig(company = config.company, product = config.product), context)
		val container = FrameLayout(context)
		// Without heightPx no layout params are set here, so the parent assigns them when the
		// container is added.
		config.heightPx?.let { h -> container.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h) }
		container.addView(createWebView(context), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		analytics.trackImpression(
			ImpressionEventPayload(
				widgetType = WidgetType.GALLERY,
				company = config.company,
				product = config.product,
				moduleId = config.moduleId.toString(),
				isAutoplay = (config.animations?.contains(StoryPreviewAnimation.AUTOPLAY) == true)
			)
		)
		return container
	}

	@SuppressLint("SetJavaScriptEnabled")
	private fun createWebView(context: Context): WebView {
		val wv = WebView(context)
		// JavaScript and DOM storage must be on for the page and the injected forwarding script to
		// run.
		wv.settings.javaScriptEnabled = true
		wv.settings.domStorageEnabled = true
		wv.settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
		wv.webChromeClient = WebChromeClient()
		wv.webViewClient = object : WebViewClient() {
			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)
				// Forwards the page's window 'message' events to the native bridge
				val js = "(function(){\n" +
					"  try {\n" +
					"    window.addEventListener('message', function(event){\n" +
					"      if (!window.SoldetraPreviewBridge || !window.SoldetraPreviewBridge.postMessage) { return; }\n" +
					"      var payload = event && event.data ? event.data : {};\n" +
					"      try { window.SoldetraPreviewBridge.postMessage(typeof payload === 'string' ? payload : JSON.stringify(payload)); } catch(e) {}\n" +
					"    });\n" +
					"  } catch(e) {}\n" +
					"})();"
				view?.evaluateJavascript(js, null)
			}
		}
		wv.setBackgroundColor(Color.TRANSPARENT)
		// This name must match the SoldetraPreviewBridge global that the script injected in
		// onPageFinished checks for.
		wv.addJavascriptInterface(PreviewBridge(context), "SoldetraPreviewBridge")
		wv.loadUrl(buildGalleryPreviewUrl(config))
		return wv
	}

	inner class PreviewBridge(private val ctx: Context) {
		private val main = Handler(Looper.getMainLooper())
		@JavascriptInterface
		fun postMessage(message: String?) {
			try {
				// Null, blank and non-JSON messages are dropped without logging.
				if (message.isNullOrBlank()) return
				val obj = try { JSONObject(message) } catch (_: Exception) { return }
				val type = obj.optString("type")
				when (type) {
					"openDialog" -> {
						val payload = obj.optJSONObject("payload")
						val storyId = payload?.optString("story") ?: ""
						// The config moduleId is used only when the key is absent; for example,
						// payload {"story":"a"} gives story "a" with config.moduleId.
						val moduleId = if (payload?.has("moduleId") == true) payload.optInt("moduleId") else config.moduleId
						// optString gives "" when the key is missing from a present payload, and
						// the locale is null only when the payload itself is missing.
						val locale = payload?.optString("locale")
						main.post {
							// With a non-activity context, such as an application context, only a
							// warning is logged, and no player opens and no open event is
							// recorded.
							val activity = ctx as? FragmentActivity
							if (activity != null) {
								StoryPlayerFragment.show(
									activity = activity,
									config = SoldetraConfig(company = config.company, product = config.product),
									payload = StoryOpenPayload(story = storyId, moduleId = moduleId, locale = locale),
									callbacks = object : StoryPlayerFragment.Callbacks {
										override fun onAddToCart(payload: AddToCartPayload): AddToCartResponse = addToCartCallback(payload)
										override fun onClose() { }
									}
								)
								// The open event carries the resolved moduleId, which may differ
								// from config.moduleId.
								analytics.trackOpen(
									OpenEventPayload(
										widgetType = WidgetType.GALLERY,
										company = config.company,
										product = config.product,
										moduleId = moduleId.toString(),
										story = storyId,
										locale = locale
									)
								)
							} else {
								Log.w("SoldetraBridge", "Context not a FragmentActivity; cannot open player")
							}
						}
					}
					else -> Log.d("SoldetraBridge", "Gallery ignored type=$type")
				}
			} catch (e: Exception) {
				Log.w("SoldetraBridge", "Gallery bridge error: ${e.message}")
			}
		}
	}
}
