/*
 * Builds an immutable analytics context from an Android Context: a current screen name plus a map
 * of app, device and display facts. The one-argument constructor collects that map once through
 * extractAppContext. setScreen never changes the receiver; it returns a new provider that reuses
 * the same context and map, so callers must keep the returned instance.
 */
package app.soldetra.library.core

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

class DefaultAnalyticsContextProvider(
    private val context: Context,
    private val currentScreen: String? = null,
    private val appContext: Map<String, Any> = emptyMap(),
) : AnalyticsContextProvider {
    /**
     * Starts with no screen and gathers the map right away, so the package and display lookups run
     * at construction time.
     */
    constructor(context: Context) : this(context, null, extractAppContext(context))

    override fun getCurrentScreen(): String? = currentScreen

    override fun getAppContext(): Map<String, Any> = appContext

    override fun setScreen(currentScreen: String?): AnalyticsContextProvider {
        return DefaultAnalyticsContextProvider(
            context = context,
            currentScreen = currentScreen ?: this.currentScreen,
            appContext = appContext
        )
    }

    companion object {
        private fun extractAppContext(context: Context): Map<String, Any> {
            val contextMap = mutableMapOf<String, Any>()
            
            try {
                // This is the first call in the try block, so on NameNotFoundException the map is
                // still empty and the catch block fills every key itself.
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                
                contextMap["packageName"] = context.packageName
                contextMap["appName"] = context.applicationInfo.loadLabel(context.packageManager).toString()
                // versionName can be null, in which case "1.0.0" is stored.
                contextMap["appVersion"] = packageInfo.versionName ?: "1.0.0"
                // From API 28, longVersionCode replaces the int versionCode. Both branches store a
                // string, so this key has the same type either way.
                contextMap["buildNumber"] = (if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode.toString()
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toString()
                })
                contextMap["deviceModel"] = android.os.Build.MODEL
                contextMap["systemName"] = "Android"
                contextMap["systemVersion"] = android.os.Build.VERSION.RELEASE
                contextMap["apiLevel"] = android.os.Build.VERSION.SDK_INT
                
                // Extract screen information
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
                val displayMetrics = android.util.DisplayMetrics()
                // getMetrics fills the passed object in place. The pixel sizes are read once here
                // and never refreshed, even if the display later rotates.
                windowManager.defaultDisplay.getMetrics(displayMetrics)
                contextMap["screenWidth"] = displayMetrics.widthPixels
                contextMap["screenHeight"] = displayMetrics.heightPixels
                contextMap["screenDensity"] = displayMetrics.density
                contextMap["screenDensityDpi"] = displayMetrics.densityDpi
                // This stores the Configuration int constant, such as ORIENTATION_PORTRAIT, not a
                // text label.
                contextMap["deviceOrientation"] = context.resources.configuration.orientation
                
            } catch (e: PackageManager.NameNotFoundException) {
                // Fallback values if we can't get package info
                contextMap["packageName"] = context.packageName
                contextMap["appName"] = "Android App"
                contextMap["appVersion"] = "1.0.0"
                contextMap["buildNumber"] = "1"
                contextMap["deviceModel"] = android.os.Build.MODEL
                contextMap["systemName"] = "Android"
                contextMap["systemVersion"] = android.os.Build.VERSION.RELEASE
                contextMap["apiLevel"] = android.os.Build.VERSION.SDK_INT
                // These screen values are constants, not read from the device.
                contextMap["screenWidth"] = 1080
                contextMap["screenHeight"] = 1920
                contextMap["screenDensity"] = 2.0f
                contextMap["screenDensityDpi"] = 320
                // Matches the 1080x1920 portrait fallback size.
                contextMap["deviceOrientation"] = Configuration.ORIENTATION_PORTRAIT
            }
            
            return contextMap
        }
    }
}
