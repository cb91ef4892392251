/*
 * Kinds of widget, each mapped to its lowercase, hyphenated wire string.
 */
package app.soldetra.library.core

// Widget type identifiers
enum class WidgetType(val wire: String) {
    GALLERY("gallery"),
    STICKY("sticky"),
    STICKY_STORY("sticky-story"),
    CUSTOM("custom"),
    URL("url")
}
