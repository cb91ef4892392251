/*
 * Holds the fields of an open event; widgetType, company and product are required, and
 * cookieConsent defaults to "accepted".
 */
package app.soldetra.library.core

data class OpenEventPayload(
    val widgetType: WidgetType,
    val company: String,
    val product: String,
    val locale: String? = null,
    val cookieConsent: String = "accepted",
    val skipOnboarding: Boolean? = null,
    val moduleId: String? = null,
    val story: String? = null,
)
