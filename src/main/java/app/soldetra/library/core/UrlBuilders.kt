/*
 * Turns widget configs into embed preview URLs, and a player config plus payload into a player
 * URL. The gallery and sticky builders share one flow: build a fixed path from company, product
 * and module or story id, then copy each non-null option into a map, using the enum wire strings
 * where an enum is set. That map is turned into JSON by toJson, URL-encoded and sent as the single
 * options query parameter. Note that the gallery's withTitle is written under the key
 * withStoryTitle, while the sticky widget keeps withTitle.
 */
package app.soldetra.library.core

import app.soldetra.library.gallery.GalleryWidgetConfig
import app.soldetra.library.sticky.StickyWidgetConfig
import java.net.URLEncoder
import kotlin.text.Charsets

// Configuration-to-URL builders for preview widgets

fun buildGalleryPreviewUrl(config: GalleryWidgetConfig): String {
    val base = "https://embed.stories.example"
    val path = buildString {
        append("/company/").append(config.company)
        append("/product/").append(config.product)
        append("/module/").append(config.moduleId)
    }
    // mutableMapOf keeps insertion order, so the JSON keys always come out in the order of the
    // statements below.
    val options = mutableMapOf<String, Any>()
    config.animations?.let { list -> options["animations"] = list.map { it.wire } }
    config.borderColor?.let { options["borderColor"] = it }
    config.display?.let { options["display"] = it.wire }
    config.justify?.let { options["justify"] = it.wire }
    config.withPlayIcon?.let { options["withPlayIcon"] = it }
    config.withRadius?.let { options["withRadius"] = it }
    config.withTitle?.let { options["withStoryTitle"] = it }

    // With every option null, no query string is added at all, not even an empty options
    // parameter.
    if (options.isEmpty()) return base + path
    val json = toJson(options)
    // For example, display=round and withRadius=true give {"display":"round","withRadius":true},
    // which is encoded as %7B%22display%22%3A%22round%22%2C%22withRadius%22%3Atrue%7D.
    val encoded = URLEncoder.encode(json, Charsets.UTF_8.name())
    return "$base$path?options=$encoded"
}

fun buildStickyPreviewUrl(config: StickyWidgetConfig): String {
    val base = "https://embed.stories.example"
    val path = buildString {
        append("/company/").append(config.company)
        append("/product/").append(config.product)
        append("/story/").append(config.storyId)
    }
    val options = mutableMapOf<String, Any>()
    config.animations?.let { list -> options["animations"] = list.map { it.wire } }
    config.borderColor?.let { options["borderColor"] = it }
    config.display?.let { options["display"] = it.wire }
    config.placement?.let { options["placement"] = it.wire }
    config.withPlayIcon?.let { options["withPlayIcon"] = it }
    config.withRadius?.let { options["withRadius"] = it }
    config.withTitle?.let { options["withTitle"] = it }

    if (options.isEmpty()) return base + path
    val json = toJson(options)
    val encoded = URLEncoder.encode(json, Charsets.UTF_8.name())
    return "$base$path?options=$encoded"
}

/**
 * Small JSON writer. Strings, numbers and booleans are written as JSON values, and lists are
 * written one level deep. Any other value, nested lists included, becomes the quoted text of its
 * toString().
 */
private fun toJson(map: Map<String, Any?>): String {
    // Backslashes are doubled first, so that the backslashes added before quotes are not doubled
    // again. No other control characters are escaped.
    fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")
    val sb = StringBuilder()
    sb.append('{')
    var first = true
    for ((k, v) in map) {
        // A comma goes before every entry except the first, so no trailing comma is left before
        // the closing brace.
        if (!first) sb.append(',') else first = false
        sb.append('"').append(esc(k)).append('"').append(':')
        when (v) {
            is String -> sb.append('"').append(esc(v)).append('"')
            is Number, is Boolean -> sb.append(v.toString())
            is List<*> -> {
                sb.append('[')
                var firstItem = true
                for (item in v) {
                    if (!firstItem) sb.append(',') else firstItem = false
                    when (item) {
                        is String -> sb.append('"').append(esc(item)).append('"')
                        is Number, is Boolean -> sb.append(item.toString())
                        else -> sb.append('"').append(esc(item.toString())).append('"')
                    }
                }
                sb.append(']')
            }
            else -> sb.append('"').append(esc(v.toString())).append('"')
        }
    }
    sb.append('}')
    return sb.toString()
}

// Player URL builder
// Produces: https://{{company}}.stories.example[/{{locale}}]/{{product}}/story/{{story}}
// Required query params: bundle=story, skip_onboarding=true, utm_source=app, utm_medium=iframe, cookie_consent=accepted
// Optional: module
fun buildPlayerUrl(
    cfg: app.soldetra.library.core.SoldetraConfig,
    payload: StoryOpenPayload
): String {
    val domain = "https://{{company}}.stories.example".replace("{{company}}", cfg.company)
    // A null or blank locale adds no path segment, so the path then starts directly with /product.
    val localePart = if (payload.locale.isNullOrBlank()) "" else "/${payload.locale}"
    val path = buildString {
        append(localePart)
        append("/")
        append(cfg.product)
        append("/story/")
        append(payload.story)
    }
    val params = mutableMapOf(
        "utm_source" to "app",
        "utm_medium" to "iframe",
        "cookie_consent" to "accepted",
        "bundle" to "story",
        "skip_onboarding" to "true"
    )
    payload.moduleId?.let { params["module"] = it.toString() }
    val query = params.entries.joinToString("&") { (k, v) -> "$k=$v" }
    return "${domain}${path}?${query}"
}
