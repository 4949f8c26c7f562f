/*
 * Binds a location to a callback; invoking this no-argument action passes that location to it.
 */
package com.example.onetappos.ui.stocklocations

import com.example.onetappos.data.model.StockLocationDto

internal class ViewLocationAction(
    private val onViewItems: (StockLocationDto) -> Unit,
    private val location: StockLocationDto
) : Function0<Unit> {

    override fun invoke() {
        onViewItems(location)
    }
}
