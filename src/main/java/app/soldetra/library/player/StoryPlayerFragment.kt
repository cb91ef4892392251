/*
 * Shows a full-screen dialog whose web view loads a player page built from a config and a story
 * payload, slides the sheet in, and relays messages between that page and the host app. The
 * companion show() replaces any open instance, stores config and payload through setArguments, and
 * registers the host's callbacks. onCreate rebuilds config and payload from the arguments bundle,
 * and onCreateView builds the web view, keeps main-frame navigation on the player origin and loads
 * the player URL. After each player-origin page finishes, a script is injected that forwards
 * same-origin window messages to JsBridge.postMessage, which hands addToCart to the callbacks and
 * posts the reply back, or closes the dialog on closeDialog.
 */
package app.soldetra.library.player

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import app.soldetra.library.R
import app.soldetra.library.core.AddToCartPayload
import app.soldetra.library.core.AddToCartResponse
import app.soldetra.library.core.AnalyticsManager
import app.soldetra.library.core.SoldetraConfig
import app.soldetra.library.core.Product
import app.soldetra.library.core.ProductVariant
import app.soldetra.library.core.Source
import app.soldetra.library.core.StoryOpenPayload
import app.soldetra.library.core.buildPlayerUrl

/**
 * A dialog fragment that hosts the Soldetra story player UI using a WebView.
 */
class StoryPlayerFragment : DialogFragment() {
    /**
     * Both methods are reached from JsBridge, which WebView calls on its own background thread.
     * onAddToCart therefore runs off the main thread, and its return value is posted straight back
     * into the page.
     */
    interface Callbacks {
        fun onClose()
        /**
         * Called when the player requests to add a product to the cart.
         * Return a response object indicating success/failure.
         */
        fun onAddToCart(payload: AddToCartPayload): AddToCartResponse
    }

    /**
     * Assigned by setArguments or onCreate; isPlayerOrigin reads config and payload, and reading
     * either before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var config: SoldetraConfig
    private lateinit var payload: StoryOpenPayload
    /**
     * Kept only in memory and not in the arguments bundle, so a fragment the system recreates has
     * none until setCallbacks is called again.
     */
    private var callbacks: Callbacks? = null
    /**
     * Null before onCreateView and after onDestroyView; sendAddToCartResponse reaches it with ?.,
     * so a reply that arrives after teardown is dropped.
     */
    private var webView: WebView? = null
    private val analytics = AnalyticsManager.shared

    /**
     * Replaces any earlier callbacks; show() calls this before the fragment is shown.
     */
    fun setCallbacks(cb: Callbacks) {
        callbacks = cb
    }

    /**
     * They are also kept in the arguments Bundle, so that a fragment the system recreates
     * restores them in onCreate, before onCreateView and isPlayerOrigin read them.
     */
    fun setArguments(config: SoldetraConfig, payload: StoryOpenPayload) {
        this.config = config
        this.payload = payload
        arguments = Bundle().apply {
            putString("company", config.company)
            putString("product", config.product)
            putString("story", payload.story)
            // The key is written only for a non-null id, so onCreate can tell a missing id from 0
            // with containsKey; for example, moduleId null leaves no key, getInt returns 0, and
            // takeIf turns that back into null.
            payload.moduleId?.let { putInt("moduleId", it) }
            putString("locale", payload.locale)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if no bundle was set, so an instance has to go through
        // setArguments, as show() does; the !! reads throw if company, product or story was stored
        // as null.
        requireArguments().let { a ->
            config = SoldetraConfig(a.getString("company")!!, a.getString("product")!!)
            payload = StoryOpenPayload(a.getString("story")!!, a.getInt("moduleId").takeIf { a.containsKey("moduleId") }, a.getString("locale"))
        }
        // setStyle has to run before the dialog is created, which happens after onCreate.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar)
    }

    /**
     * Filled in onCreateView; both animation methods return early while backdrop or
     * playerContainer is null.
     */
    private var backdrop: View? = null
    private var playerContainer: View? = null
    private var webViewContainer: ViewGroup? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because DialogFragment attaches the returned view to the dialog
        // itself.
        val view = inflater.inflate(R.layout.fragment_story_player, container, false)
        backdrop = view.findViewById(R.id.backdrop)
        playerContainer = view.findViewById(R.id.playerContainer)
        webViewContainer = view.findViewById(R.id.webViewContainer)

        // Setup backdrop tap to close
        backdrop?.setOnClickListener {
            dismissWithAnimation()
        }

        // Create WebView programmatically
        val webView = WebView(requireContext()).apply {
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets the page start audio or video without a tap inside the web view.
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
            webChromeClient = android.webkit.WebChromeClient()
            // Returning true cancels a navigation. Subframe loads always go through, and
            // main-frame loads whose scheme, host or port differ from the player URL are blocked,
            // as is one with a null URL.
            webViewClient = object : WebViewClient() {
                // Only the player origin is loaded in the main frame, as other pages could call
                // SoldetraBridge too.
                override fun shouldOverrideUrlLoading(view: WebView?, request: android.webkit.WebResourceRequest?) =
                    request?.isForMainFrame == true && !isPlayerOrigin(request.url?.toString())

                // This can run more than once for a page, and the injected script removes its
                // earlier listener, so repeated runs leave a single handler.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The message forwarder is injected only into pages from the player origin.
                    if (isPlayerOrigin(url)) {
                        injectBridge(view)
                    }
                }
            }
            // This is exposed to scripts as window.SoldetraBridge, which the injected handler
            // checks for before posting.
            addJavascriptInterface(JsBridge(), "SoldetraBridge")
        }

        // Add WebView to container
        webViewContainer?.addView(
            webView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // Held so that bridge replies and onDestroyView can reach the same instance.
        this.webView = webView

        // Handle safe area insets
        setupSafeAreaHandling(view)

        // Setup animations: start off-screen below the bottom edge, before onStart animates in
        playerContainer?.translationY = resources.displayMetrics.heightPixels.toFloat()

        // isPlayerOrigin rebuilds this same URL to compare origins against.
        webView.loadUrl(buildPlayerUrl(config, payload))
        return view
    }

    override fun onStart() {
        // onStart runs each time the fragment starts, for example after returning from another
        // activity, so the window setup and the entrance animation run again; animating to values
        // already reached leaves the views where they are.
        super.onStart()
        dialog?.let { dlg ->
            dlg.window?.let { w ->
                // Fullscreen dialog
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars, which is why
                // setupSafeAreaHandling pads the web view container.
                w.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )
            }
        }

        // Animate in
        showWithAnimation()
    }

    // Back and other cancels skip dismissWithAnimation, so the owner is told here.
    override fun onCancel(dialog: android.content.DialogInterface) {
        super.onCancel(dialog)
        callbacks?.onClose()
    }

    /**
     * The web view is destroyed before the view hierarchy goes, and the field is cleared so later
     * bridge replies find nothing to run on.
     */
    override fun onDestroyView() {
        // Clean up WebView
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    private fun setupSafeAreaHandling(view: View) {
        // The listener runs each time insets are dispatched to the root view, so the padding
        // follows bar changes such as rotation.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars())
            val statusBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.statusBars())
            val navigationBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars())

            // Apply insets to WebView container to respect safe areas
            webViewContainer?.let { c ->
                c.setPadding(
                    c.paddingLeft,
                    statusBars.top,
                    c.paddingRight,
                    navigationBars.bottom
                )
            }

            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    /**
     * Moves each property to its resting value, with translationY starting from the screen height
     * that onCreateView set and the other starting values taken from the layout.
     */
    private fun showWithAnimation() {
        val backdrop = this.backdrop ?: return
        val playerContainer = this.playerContainer ?: return

        // Animate backdrop fade in
        backdrop.animate()
            .alpha(1f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()

        // Animate sheet fade in with slight scale and translation
        playerContainer.animate()
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .alpha(1f)
            .setDuration(400)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Backdrop taps and closeDialog messages come here. onClose and the dismissal happen only in
     * the end listener, after the 300 ms exit animation.
     */
    private fun dismissWithAnimation() {
        val backdrop = this.backdrop ?: return
        val playerContainer = this.playerContainer ?: return

        // Animate dismissal
        backdrop.animate()
            .alpha(0f)
            .setDuration(200)
            .start()

        playerContainer.animate()
            .translationY(resources.displayMetrics.heightPixels.toFloat())
            .scaleX(0.9f)
            .scaleY(0.9f)
            .alpha(0f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .setListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    callbacks?.onClose()
                    // dismissAllowingStateLoss avoids the exception that dismiss throws when the
                    // animation ends after the activity has saved its state.
                    dismissAllowingStateLoss()
                }
            })
            .start()
    }

    private fun isPlayerOrigin(url: String?): Boolean {
        if (url == null) return false
        val expected = android.net.Uri.parse(buildPlayerUrl(config, payload))
        val actual = android.net.Uri.parse(url)
        return actual.scheme.equals(expected.scheme, ignoreCase = true) &&
            actual.host.equals(expected.host, ignoreCase = true) &&
            actual.port == expected.port
    }

    /**
     * The handler is stored on window so that each injection can remove the one before it. It
     * forwards only message events whose origin equals the page's own, and only after checking
     * that the bridge object and its postMessage exist.
     */
    private fun injectBridge(view: WebView?) {
        // Remove any existing event listeners to prevent duplicates
        val js = """
            // Remove any existing event listeners to prevent duplicates
            if (window.soldetraMessageHandler) {
                window.removeEventListener('message', window.soldetraMessageHandler);
            }

            // Create new event handler
            window.soldetraMessageHandler = function(event) {
              if (event.origin !== window.location.origin) { return; }
              if (!window.SoldetraBridge || !window.SoldetraBridge.postMessage) { return; }
              try { window.SoldetraBridge.postMessage(JSON.stringify(event.data)); } catch (e) {}
            };

            // Add the event listener
            window.addEventListener('message', window.soldetraMessageHandler);
        """.trimIndent()
        // evaluateJavascript must be called on the main thread, and onPageFinished, the only
        // caller, runs there.
        view?.evaluateJavascript(js, null)
    }

    /**
     * An inner class, so the bridge reads the fragment's callbacks, activity and webView directly.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun postMessage(message: String) {
            // Malformed JSON and unknown message types are dropped without a reply.
            try {
                val messageJson = org.json.JSONObject(message)
                val type = messageJson.optString("type")

                // An addToCart message without a payload object gets no reply at all.
                if (type == "addToCart") {
                    val payloadJson = messageJson.optJSONObject("payload")
                    if (payloadJson != null) {
                        // A parse failure and an exception thrown by onAddToCart both land in the
                        // catch below, so both are reported to the page as an invalid payload.
                        try {
                            val addToCartPayload = parseAddToCartPayload(payloadJson)
                            // With no callbacks registered, as after the system recreates the
                            // fragment, nothing can add to the cart and the page is told so.
                            val response = callbacks?.onAddToCart(addToCartPayload)
                                ?: AddToCartResponse.error("Add to cart is not available")
                            sendAddToCartResponse(response)
                        } catch (e: Exception) {
                            android.util.Log.w("SoldetraBridge", "Failed to parse addToCart payload: ${e.message}")
                            val errorResponse = AddToCartResponse.error("Invalid payload format")
                            sendAddToCartResponse(errorResponse)
                        }
                    }
                } else if (type == "closeDialog") {
                    // Bridge calls arrive off the main thread, where views can't be animated.
                    activity?.runOnUiThread { dismissWithAnimation() }
                }
            } catch (e: Exception) {
                // Ignore malformed messages
            }
        }

        /**
         * getJSONObject and getString throw JSONException when variant, product, either source, an
         * id or a provider is missing. A missing gtin comes back from optString as an empty
         * string, which takeIf turns into null.
         */
        private fun parseAddToCartPayload(payloadJson: org.json.JSONObject): AddToCartPayload {
            val variantJson = payloadJson.getJSONObject("variant")
            val productJson = payloadJson.getJSONObject("product")

            val variantSource = variantJson.getJSONObject("source")
            val productSource = productJson.getJSONObject("source")

            val variant = ProductVariant(
                id = variantJson.getString("id"),
                gtin = variantJson.optString("gtin").takeIf { it.isNotEmpty() },
                source = Source(
                    provider = variantSource.getString("provider"),
                    metadata = parseMetadata(variantSource)
                )
            )

            val product = Product(
                id = productJson.getString("id"),
                source = Source(
                    provider = productSource.getString("provider"),
                    metadata = parseMetadata(productSource)
                )
            )

            return AddToCartPayload(variant = variant, product = product)
        }

        /**
         * Copies every key except provider whose value is a string, dropping numbers, booleans and
         * nested objects; for example, {"provider":"p","sku":"a","qty":2} yields {sku=a}.
         */
        private fun parseMetadata(sourceJson: org.json.JSONObject): Map<String, String> {
            val metadata = mutableMapOf<String, String>()
            val keys = sourceJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key != "provider") {
                    val value = sourceJson.opt(key)
                    if (value is String) {
                        metadata[key] = value
                    }
                }
            }
            return metadata
        }

        /**
         * The error key is written only when the response carries one. The message is inserted as
         * a JavaScript object literal, which JSONObject's text output forms.
         */
        private fun sendAddToCartResponse(response: AddToCartResponse) {
            try {
                val responseJson = org.json.JSONObject().apply {
                    put("success", response.success)
                    if (response.error != null) {
                        put("error", response.error)
                    }
                }

                val message = org.json.JSONObject().apply {
                    put("type", "addToCartResponse")
                    put("payload", responseJson)
                    put("source", "soldetra-embed")
                }.toString()

                // A message posted to the page's own window has that window's origin, so the
                // injected handler forwards it back to the bridge, where the addToCartResponse
                // type matches no branch and is ignored.
                val js = """
                    if (window.postMessage) {
                        window.postMessage($message, '*');
                    }
                """.trimIndent()

                // Bridge calls run off the main thread, and evaluateJavascript needs the main
                // thread; once the fragment is detached, activity is null and the reply is
                // dropped.
                activity?.runOnUiThread {
                    webView?.evaluateJavascript(js, null)
                }
            } catch (e: Exception) {
                android.util.Log.w("SoldetraBridge", "Failed to send addToCartResponse: ${e.message}")
            }
        }
    }

    companion object {
        /**
         * The returned fragment is not yet created when this returns, because show() commits its
         * transaction asynchronously.
         */
        fun show(
            activity: FragmentActivity,
            config: SoldetraConfig,
            payload: StoryOpenPayload,
            callbacks: Callbacks
        ): StoryPlayerFragment {
            // Check if a player is already open and close it
            val fm = activity.supportFragmentManager
            val existingFragment = fm.findFragmentByTag("SoldetraStoryPlayer")
            if (existingFragment is StoryPlayerFragment) {
                // An earlier player is closed without its exit animation, and since
                // dismissAllowingStateLoss is not a cancel, its owner's onClose is not called.
                existingFragment.dismissAllowingStateLoss()
            }

            val frag = StoryPlayerFragment()
            frag.setArguments(config, payload)
            frag.setCallbacks(callbacks)
            // The same tag is reused so that the next call to show() finds and replaces this
            // instance.
            frag.show(activity.supportFragmentManager, "SoldetraStoryPlayer")
            return frag
        }
    }
}
