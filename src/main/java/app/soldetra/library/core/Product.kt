/*
 * Pairs a product id with its Source.
 */
package app.soldetra.library.core

data class Product(
    val id: String,
    val source: Source,
)
