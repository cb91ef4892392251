/*
 * Holds the company and the product, which defaults to "default".
 */
package app.soldetra.library.core

data class SoldetraConfig(
    val company: String,
    val product: String = "default",
)
