/*
 * Binds one line item's key so that picking a product reports both that key and the product id.
 */
package com.example.onetappos.ui.stockmovements

internal class ProductSelectedHandler(
    private val onProductSelected: (String, String) -> Unit,
    private val item: MovementLineItem
) : (String) -> Unit {
    override fun invoke(productId: String) {
        onProductSelected(item.key, productId)
    }
}
