/*
 * Analytics event types, each mapped to its display event name string.
 */
package app.soldetra.library.core

enum class AnalyticsEvents(val value: String) {
    IMPRESSION("Embed Impression"),
    OPEN("Embed Open"),
    CLOSE("Embed Close")
}
