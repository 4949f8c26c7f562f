package com.example.onetappos.ui.sales

import com.example.onetappos.data.model.OrderDto
import com.example.onetappos.data.model.SaleDto

/** A row in the unified sales list – either an in-store sale or an online order. */
sealed interface UnifiedSalesRow {
    val createdAtMillis: Long

    data class InStore(val sale: SaleDto) : UnifiedSalesRow {
        /**
         * A missing creation time becomes 0L, so the row orders as the earliest possible time.
         */
        override val createdAtMillis: Long get() = sale.createdAt?.millis ?: 0L
    }

    data class Online(val order: OrderDto) : UnifiedSalesRow {
        override val createdAtMillis: Long get() = order.createdAt?.millis ?: 0L
    }
}
