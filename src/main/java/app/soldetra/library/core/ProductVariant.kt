/*
 * Product variant: an id, an optional GTIN and the source it came from.
 */
package app.soldetra.library.core

data class ProductVariant(
    val id: String,
    val gtin: String?,
    val source: Source,
)
