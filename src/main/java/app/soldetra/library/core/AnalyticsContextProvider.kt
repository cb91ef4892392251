/*
 * Supplies the screen name and app details that AnalyticsContext.from reads.
 */
package app.soldetra.library.core

interface AnalyticsContextProvider {
    fun getCurrentScreen(): String?
    fun setScreen(currentScreen: String?): AnalyticsContextProvider
    fun getAppContext(): Map<String, Any>
}
