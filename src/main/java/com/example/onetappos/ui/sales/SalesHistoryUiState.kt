/*
 * Models the sales history screen as a loading, error or content state. Content carries in-store
 * sales and online orders together with filter, selection and progress flags. It derives counts,
 * revenue and a merged feed from those lists each time they are read, with nothing cached.
 */
package com.example.onetappos.ui.sales

import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.OrderDto
import com.example.onetappos.data.model.SaleDto

sealed interface SalesHistoryUiState {

    data object Loading : SalesHistoryUiState

    data class Error(val message: String) : SalesHistoryUiState

    data class Content(
        val sales: List<SaleDto>,
        val orders: List<OrderDto>,
        val currency: String,
        val channelFilter: SalesChannel = SalesChannel.ALL,
        val onlyNeedsFulfillment: Boolean = false,
        val selectedSale: SaleDto? = null,
        val selectedOrder: OrderDto? = null,
        val isUpdatingOrderStatus: Boolean = false,
        /** Sale currently being deleted (null when idle). */
        val deletingSaleId: String? = null,
    ) : SalesHistoryUiState {

        /**
         * Counts open orders across all orders, whatever the channel filter is.
         */
        val needsFulfillmentCount: Int
            get() = orders.count { it.status in OPEN_ORDER_STATUSES }

        val totalCount: Int get() = sales.size + orders.size

        /**
         * Sums both full lists and ignores channelFilter and onlyNeedsFulfillment.
         */
        val totalRevenue: Money
            get() {
                val salesTotal = sales.fold(Money.ZERO) { acc, s -> acc + s.totalAmount }
                val ordersTotal = orders.fold(Money.ZERO) { acc, o -> acc + o.totalAmount }
                return salesTotal + ordersTotal
            }

        /** The unified, channel/filter-applied, newest-first feed rows. */
        val rows: List<UnifiedSalesRow>
            get() {
                // Store sales have no status, so the fulfillment toggle hides them entirely;
                // either ONLINE or onlyNeedsFulfillment=true gives no store rows.
                val includeStore = channelFilter != SalesChannel.ONLINE && !onlyNeedsFulfillment
                val includeOnline = channelFilter != SalesChannel.IN_STORE
                val storeRows = if (includeStore) sales.map(UnifiedSalesRow::InStore) else emptyList()
                val onlineRows = if (includeOnline) {
                    orders
                        .filter { !onlyNeedsFulfillment || it.status in OPEN_ORDER_STATUSES }
                        .map(UnifiedSalesRow::Online)
                } else {
                    emptyList()
                }
                // Sales and orders interleave by timestamp, newest first; the sort is stable, so
                // on equal times store rows stay ahead of online rows.
                return (storeRows + onlineRows).sortedByDescending { it.createdAtMillis }
            }
    }
}
