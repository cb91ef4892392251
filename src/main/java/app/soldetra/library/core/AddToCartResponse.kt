/*
 * Outcome of an add-to-cart attempt; the factories set an error message only on failure.
 */
package app.soldetra.library.core

data class AddToCartResponse(
    val success: Boolean,
    val error: String? = null
) {
    companion object {
        fun success() = AddToCartResponse(true)
        fun error(message: String) = AddToCartResponse(false, message)
    }
}
