/*
 * Provider name plus free-form string metadata, attached to each product variant.
 */
package app.soldetra.library.core

data class Source(
    val provider: String,
    val metadata: Map<String, String>,
)
