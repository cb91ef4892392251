package app.soldetra.library.core

/**
 * SDK-wide constants and configuration values
 */
object Constants {

    /** Base URL for the embed server */
    const val embedServerUrl = "https://embed.widget.example"

    /** URL template for company subdomain */
    const val pimUrlTemplate = "https://{{company}}.widget.example"

    /** Analytics endpoint URL */
    const val analyticsUrl = "https://api.data.widget.example/t"

    /** Default product identifier */
    const val defaultProduct = "default"
}
