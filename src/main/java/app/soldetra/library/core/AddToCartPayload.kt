/*
 * Pairs the chosen product variant with its parent product for an add-to-cart request.
 */
package app.soldetra.library.core

data class AddToCartPayload(
    val variant: ProductVariant,
    val product: Product
)
