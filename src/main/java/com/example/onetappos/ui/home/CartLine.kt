package com.example.onetappos.ui.home

import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.ProductVariantDto
import com.example.onetappos.data.model.StockDto

/**
 * Every price, name and key below is a getter, so it is recomputed from the current fields on each
 * access rather than stored.
 */
data class CartLine(
    val stock: StockDto,
    val quantity: Int,
    val customPrice: Money? = null,
    /** The sellable variant this line is for. Null for a plain variantless product. */
    val variant: ProductVariantDto? = null,
) {
    /**
     * Throws IllegalArgumentException when the stock has no product, which breaks every price and
     * name getter on this line.
     */
    val product: ProductDto get() = requireNotNull(stock.product)

    /** The variant's override price if set, otherwise the base product's [ProductDto.sellingPrice]. */
    val effectiveSellingPrice: Money
        get() = variant?.priceOverride ?: product.sellingPrice

    /**
     * A custom price wins over both the variant override and the base selling price.
     */
    val unitPrice: Money get() = customPrice ?: effectiveSellingPrice
    /**
     * E.g. unit price 2.50 and quantity 3 give 7.50.
     */
    val lineSubtotal: Money get() = unitPrice.times(quantity)

    /** Receipt/cart display name: bare product name, or "product — variant" when this line is a
     *  variant. */
    val displayName: String
        get() = variant?.let { "${product.name} — ${it.name}" } ?: product.name

    /** Identity for this line: the [stock] id plus the variant id (empty for a variantless line). */
    val lineKey: String get() = "${stock.id}::${variant?.id.orEmpty()}"

    /** How much stock this sellable line can draw from — [stock].quantity for a plain variantless
     *  product, or the variant's [ProductVariantDto.allocations] quantity for the
     *  [StockDto.stockLocationId] of this line's stock (0 if there is no such allocation). */
    val availableQuantity: Double
        get() {
            val v = variant ?: return stock.quantity
            // Only the first allocation matching this location counts. Any duplicates for that
            // location are ignored.
            return v.allocations.firstOrNull { it.stockLocationId == stock.stockLocationId }?.quantity ?: 0.0
        }
}
