/*
 * Binds one line item's key to quantity edits, forwarding the entered text as it is.
 */
package com.example.onetappos.ui.stockmovements

internal class QuantityChangeHandler(
    private val onQuantityChange: (String, String) -> Unit,
    private val item: MovementLineItem
) : (String) -> Unit {
    override fun invoke(text: String) {
        onQuantityChange(item.key, text)
    }
}
