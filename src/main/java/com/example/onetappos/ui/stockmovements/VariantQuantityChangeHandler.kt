/*
 * Binds one line item's key to variant quantity edits, forwarding the variant id and the entered
 * text with it.
 */
package com.example.onetappos.ui.stockmovements

internal class VariantQuantityChangeHandler(
    private val onVariantQuantityChange: (String, String, String) -> Unit,
    private val item: MovementLineItem
) : (String, String) -> Unit {
    override fun invoke(variantId: String, text: String) {
        onVariantQuantityChange(item.key, variantId, text)
    }
}
