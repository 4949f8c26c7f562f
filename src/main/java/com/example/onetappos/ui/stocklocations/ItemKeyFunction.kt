package com.example.onetappos.ui.stocklocations

import com.example.onetappos.data.model.StockLocationDto

/** Creates a key lookup function bound to the locations list */
class ItemKeyFunction(
    private val key: (StockLocationDto) -> Any,
    private val items: List<StockLocationDto>
) : Function1<Int, Any> {
    /**
     * Index must lie within items, or the list lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
