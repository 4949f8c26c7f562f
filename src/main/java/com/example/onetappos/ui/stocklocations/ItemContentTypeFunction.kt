package com.example.onetappos.ui.stocklocations

import com.example.onetappos.data.model.StockLocationDto

/** Creates a content type lookup function bound to the locations list */
class ItemContentTypeFunction(
    private val contentType: (StockLocationDto) -> Any?,
    private val items: List<StockLocationDto>
) : Function1<Int, Any?> {
    /**
     * Same bounds rule as ItemKeyFunction; a null content type is returned unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
