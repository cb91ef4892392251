/*
 * Builds an analytics context snapshot from a provider's current screen name and app context map,
 * filling every missing or wrongly typed entry with a fixed default. The screen name feeds the
 * page path, URL and title, while the map feeds the app and device sections; locale and timezone
 * come from the JVM defaults at call time.
 */
package app.soldetra.library.core

import android.content.res.Configuration

data class AnalyticsContext(
    val page: Map<String, Any>,
    val userAgent: String,
    val locale: String,
    val library: Map<String, Any>,
    val timezone: String,
    val project: String,
    val app: Map<String, Any>,
    val device: Map<String, Any>
) {
    companion object {
        fun from(provider: AnalyticsContextProvider): AnalyticsContext {
            // A null screen falls back to "Unknown", so the page path becomes "/unknown".
            val currentScreen = provider.getCurrentScreen() ?: "Unknown"
            val appContext = provider.getAppContext()
            
            val packageName = appContext["packageName"] as? String ?: "unknown"
            val appName = appContext["appName"] as? String ?: "Android App"
            val appVersion = appContext["appVersion"] as? String ?: "1.0.0"
            
            val pageContext = mapOf(
                "path" to "/${currentScreen.lowercase().replace(" ", "-")}",
                "referrer" to "",
                "search" to "",
                "title" to "${appName} - ${currentScreen}",
                "url" to "android://${packageName}/${currentScreen.lowercase().replace(" ", "-")}",
                "hash" to "",
                "screen" to currentScreen
            )
            
            val appContextInfo = mapOf(
                "name" to appName,
                "version" to appVersion,
                "packageName" to packageName,
                "buildNumber" to (appContext["buildNumber"] as? String ?: "1")
            )
            
            // Each "as? Type ?: default" takes the default when the key is absent or holds another
            // type, e.g. an apiLevel stored as a Long yields 24.
            val deviceContext = mapOf(
                "model" to (appContext["deviceModel"] as? String ?: "Android Device"),
                "os" to (appContext["systemName"] as? String ?: "Android"),
                "osVersion" to (appContext["systemVersion"] as? String ?: "7.0"),
                "apiLevel" to (appContext["apiLevel"] as? Int ?: 24),
                "screenWidth" to (appContext["screenWidth"] as? Int ?: 1080),
                "screenHeight" to (appContext["screenHeight"] as? Int ?: 1920),
                "screenDensity" to (appContext["screenDensity"] as? Float ?: 2.0f),
                "screenDensityDpi" to (appContext["screenDensityDpi"] as? Int ?: 320),
                "orientation" to (appContext["deviceOrientation"] as? Int ?: Configuration.ORIENTATION_PORTRAIT)
            )
            
            // Locale and timezone are read on each call, so a later change to the JVM defaults
            // shows up in newly built contexts.
            return AnalyticsContext(
                page = pageContext,
                userAgent = "SoldetraEmbed-Android/1.0.0 (${appName}/${appVersion})",
                locale = java.util.Locale.getDefault().toString(),
                library = mapOf(
                    "name" to "soldetra-embed-android",
                    "version" to "1.0.0"
                ),
                timezone = java.util.TimeZone.getDefault().id,
                project = "soldetra-widget",
                app = appContextInfo,
                device = deviceContext
            )
        }
    }
}
