package app.soldetra.library.core

object Analytics {
    /**
     * Update the current screen name for analytics tracking
     */
    fun setCurrentScreen(screenName: String?) {
        // Thin facade that passes the name, null included, straight to AnalyticsManager.shared.
        AnalyticsManager.shared.setCurrentScreen(screenName)
    }
}
