/*
 * Loads the signed-in session's sales and orders into one UI state flow, then applies user actions
 * as copies of that loaded content. load() reads the session and fetches sales, then orders. For
 * cashiers it keeps only the sales at their active location. A missing session or a failed sales
 * call becomes an Error state. Filter, selection, status and delete actions work only while the
 * state is Content and are ignored otherwise. Delete outcomes go out once through a buffered
 * channel, and a successful delete reloads everything.
 */
package com.example.onetappos.ui.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.OrdersRepository
import com.example.onetappos.data.SalesRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.model.OrderDto
import com.example.onetappos.data.model.OrderStatus
import com.example.onetappos.data.model.Role
import com.example.onetappos.data.model.SaleDto
import com.example.onetappos.data.model.Session
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import com.example.onetappos.ui.nav.ReceiptArgs
import com.example.onetappos.ui.nav.ReceiptLineArgs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class SalesHistoryViewModel(
    private val salesRepository: SalesRepository,
    private val ordersRepository: OrdersRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<SalesHistoryUiState>(SalesHistoryUiState.Loading)
    val state: StateFlow<SalesHistoryUiState> = _state

    /**
     * With a buffered channel, send only suspends once the buffer is full, and receiveAsFlow hands
     * each event to a single collector.
     */
    private val _events = Channel<SalesHistoryEvent>(Channel.BUFFERED)
    val events = _events.receiveAsFlow()

    /**
     * Set by load() and read by receiptArgsFor. It is null before the session has been read or
     * when nobody is signed in.
     */
    private var session: Session? = null

    init {
        viewModelScope.launch { load() }
    }

    /**
     * Each call starts its own load, and overlapping loads are not cancelled, so whichever
     * finishes last sets the state.
     */
    fun retry() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        // Resetting to Loading drops the current filters, selections and flags, because the new
        // Content starts from defaults.
        _state.value = SalesHistoryUiState.Loading
        val currentSession = sessionRepository.currentOrNull()
        session = currentSession
        if (currentSession == null) {
            _state.value = SalesHistoryUiState.Error("You're not signed in.")
            return
        }

        when (val salesResult = salesRepository.getSales(currentSession.organizationId)) {
            is ApiResult.Error -> {
                _state.value = SalesHistoryUiState.Error(salesResult.error.toUserMessage())
            }
            is ApiResult.Success -> {
                val ordersResult = ordersRepository.getOrders()
                // A failed orders call does not fail the screen; it just gives an empty order
                // list.
                val orders = (ordersResult as? ApiResult.Success)?.data ?: emptyList()
                // Cashiers only see sales made at their active location.
                val sales = if (currentSession.role == Role.CASHIER) {
                    salesResult.data.filter { it.stockLocationId == currentSession.activeLocationId }
                } else {
                    salesResult.data
                }
                _state.value = SalesHistoryUiState.Content(
                    sales = sales,
                    orders = orders,
                    currency = currentSession.currency,
                )
            }
        }
    }

    /**
     * Reads the state at call time, so a coroutine finishing later applies its change to whatever
     * Content is current then.
     */
    private fun updateContent(transform: SalesHistoryUiState.Content.() -> SalesHistoryUiState.Content) {
        val content = _state.value as? SalesHistoryUiState.Content ?: return
        _state.value = content.transform()
    }

    fun onChannelFilterChange(channel: SalesChannel) {
        updateContent { copy(channelFilter = channel) }
    }

    fun onNeedsFulfillmentClick() {
        // Turning on the needs-fulfillment view also forces the ONLINE channel.
        updateContent { copy(channelFilter = SalesChannel.ONLINE, onlyNeedsFulfillment = true) }
    }

    fun onDismissNeedsFulfillmentFilter() {
        updateContent { copy(onlyNeedsFulfillment = false) }
    }

    fun onSaleSelected(sale: SaleDto?) {
        updateContent { copy(selectedSale = sale) }
    }

    fun onOrderSelected(order: OrderDto?) {
        updateContent { copy(selectedOrder = order) }
    }

    fun updateOrderStatus(status: OrderStatus) {
        // The order is captured before launching, so changing the selection mid-request does not
        // change which order gets updated.
        val order = (_state.value as? SalesHistoryUiState.Content)?.selectedOrder ?: return
        updateContent { copy(isUpdatingOrderStatus = true) }
        viewModelScope.launch {
            when (val result = ordersRepository.updateStatus(order.id, status)) {
                is ApiResult.Success -> updateContent {
                    copy(
                        orders = orders.map { if (it.id == result.data.id) result.data else it },
                        selectedOrder = result.data,
                        isUpdatingOrderStatus = false,
                    )
                }
                is ApiResult.Error -> {
                    // Only clears the busy flag; no event is sent for a failed status update.
                    updateContent { copy(isUpdatingOrderStatus = false) }
                }
            }
        }
    }

    fun deleteSale(id: String) {
        val content = _state.value as? SalesHistoryUiState.Content ?: return
        // Closes the sale detail and marks the sale as deleting before the request starts.
        _state.value = content.copy(selectedSale = null, deletingSaleId = id)
        viewModelScope.launch {
            when (val result = salesRepository.deleteSale(id)) {
                is ApiResult.Success -> {
                    _events.send(SalesHistoryEvent.DeleteSucceeded)
                    // The reload rebuilds Content, so deletingSaleId takes its default instead of
                    // being cleared explicitly.
                    load()
                }
                is ApiResult.Error -> {
                    _events.send(SalesHistoryEvent.DeleteFailed(result.error.toUserMessage()))
                    (_state.value as? SalesHistoryUiState.Content)?.let {
                        _state.value = it.copy(deletingSaleId = null)
                    }
                }
            }
        }
    }

    /**
     * Uses the cached session, falling back to an empty organization name and "UGX". An item
     * without a product becomes "Item", and a sale without createdAt gets the current time.
     */
    fun receiptArgsFor(sale: SaleDto): ReceiptArgs = ReceiptArgs(
        organizationName = session?.organizationName.orEmpty(),
        currency = session?.currency ?: "UGX",
        items = sale.items.map {
            ReceiptLineArgs(
                name = it.product?.name ?: "Item",
                quantity = it.quantity,
                unitPrice = it.price.shillings,
                subtotal = it.subtotal.shillings,
            )
        },
        totalAmount = sale.totalAmount.shillings,
        amountReceived = sale.amountReceived.shillings,
        change = sale.change.shillings,
        createdAtMillis = sale.createdAt?.millis ?: System.currentTimeMillis(),
    )

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Repositories are taken from the app container once, when the factory creates the
                // view model.
                val c = container()
                SalesHistoryViewModel(c.salesRepository, c.ordersRepository, c.sessionRepository)
            }
        }
    }
}
