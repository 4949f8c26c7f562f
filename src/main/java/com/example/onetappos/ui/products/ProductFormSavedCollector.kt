/*
 * Adapts a flow of ProductFormEvent into a plain callback, calling onSaved whenever a Saved event
 * is emitted.
 */
package com.example.onetappos.ui.products

import kotlinx.coroutines.flow.FlowCollector

internal class ProductFormSavedCollector(
    private val onSaved: () -> Unit
) : FlowCollector<ProductFormEvent> {

    override suspend fun emit(value: ProductFormEvent) {
        when (value) {
            is ProductFormEvent.Saved -> onSaved()
        }
    }
}
