/*
 * Binds one line item's key into a no-argument callback that asks for that item's removal.
 */
package com.example.onetappos.ui.stockmovements

internal class RemoveLineItemHandler(
    private val onRemoveLineItem: (String) -> Unit,
    private val item: MovementLineItem
) : () -> Unit {
    override fun invoke() {
        onRemoveLineItem(item.key)
    }
}
