/*
 * Collects form events from a flow and runs the saved callback once for each Saved event emitted.
 */
package com.example.onetappos.ui.stockmovements

import kotlinx.coroutines.flow.FlowCollector

private class SavedEventCollector(
    private val onSaved: () -> Unit
) : FlowCollector<StockMovementFormEvent> {
    override suspend fun emit(value: StockMovementFormEvent) {
        when (value) {
            StockMovementFormEvent.Saved -> onSaved()
        }
    }
}
