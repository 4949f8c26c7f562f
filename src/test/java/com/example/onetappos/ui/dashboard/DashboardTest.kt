/*
 * Composes DashboardRoute against BackendStandIn and recomputes each figure from the backend's
 * data to check what is shown.
 */
package com.example.onetappos.ui.dashboard

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.onetappos.data.model.OrderPaymentStatus
import com.example.onetappos.data.model.OrderStatus
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.theme.OnetapPosTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    /**
     * Formats an amount as UGX followed by US-grouped whole shillings, e.g. 1234567 gives UGX
     * 1,234,567.
     */
    private fun ugx(n: Number) = "UGX " + String.format(Locale.US, "%,d", n.toLong())
    private fun shown(text: String) = assertTrue(text, compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())

    @Test
    fun overviewMatchesTheBackendAndOrdersOpenSales() {
        var salesOpened = false
        compose.setContent { OnetapPosTheme { DashboardRoute(onBack = {}, onOpenSales = { salesOpened = true }) } }
        compose.waitForText("Total sales")
        val o = BackendStandIn.org
        // Takings are all sales plus orders that are not cancelled and are either paid or
        // delivered. So an unpaid delivered order counts, and a paid cancelled one does not.
        val takings = o.sales.sumOf { it.totalAmount.shillings } + o.orders.filter {
            it.status != OrderStatus.CANCELLED && (it.paymentStatus == OrderPaymentStatus.PAID || it.status == OrderStatus.DELIVERED)
        }.sumOf { it.totalAmount.shillings }
        // Stock is keyed by pairs whose second part is the product id. Summing over every location
        // gives each product's quantity, which is valued at its selling price.
        val stockByProduct = o.products.map { p -> p to o.stock.filterKeys { it.second == p.id }.values.sum() }
        shown(ugx(takings))
        shown(ugx(stockByProduct.sumOf { (p, q) -> p.sellingPrice.shillings * q }))
        shown("${stockByProduct.count { it.second > 0 }}")
        shown("${o.productViews["p-tshirt"]} views")
        // Open orders are those pending, confirmed or out for delivery, and tapping their count
        // must call onOpenSales.
        val open = o.orders.count { it.status in setOf(OrderStatus.PENDING, OrderStatus.CONFIRMED, OrderStatus.OUT_FOR_DELIVERY) }
        compose.onNodeWithText("$open orders to fulfil").performClick()
        assertTrue(salesOpened)
    }
}
