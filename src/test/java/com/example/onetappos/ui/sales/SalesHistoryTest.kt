/*
 * Tests the sales history screen against the backend's seeded orders plus sales the test rings up
 * itself through the app's SalesRepository. Each test creates sales first with sell, then calls
 * show, so the screen loads them on its first fetch. The assertions cover several areas:
 * transaction counts and totals, top-to-bottom order, location scoping for a cashier, channel and
 * fulfilment filters, opening a receipt, deleting sales, moving orders through statuses and PDF
 * export. Backend state in BackendStandIn.org is checked directly after UI actions.
 */
package com.example.onetappos.ui.sales

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.model.CreateSaleItemRequest
import com.example.onetappos.data.model.CreateSaleRequest
import com.example.onetappos.data.model.EpochMillis
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.OrderStatus
import com.example.onetappos.data.model.SaleDto
import com.example.onetappos.testing.SeedUser
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.nav.ReceiptArgs
import com.example.onetappos.ui.nav.ReceiptLineArgs
import com.example.onetappos.ui.theme.OnetapPosTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn
import stubs.pdf.ShadowPdfDocument
import java.io.File

/**
 * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
 */
private const val HOUR = 3_600_000L

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class SalesHistoryTest {
    @get:Rule val standIn = StandInRule(SeedUser.OWNER)
    @get:Rule val compose = createComposeRule()

    /**
     * Set by the screen's onOpenReceipt callback, so a test can compare the receipt arguments the
     * screen builds.
     */
    private var receipt: ReceiptArgs? = null

    private fun show() {
        compose.setContent { OnetapPosTheme { SalesHistoryRoute(onOpenReceipt = { receipt = it }) } }
        compose.waitForText("transaction")
    }

    /** Rings up [qty] of [productId] at [locationId] through the app's SalesRepository. */
    private fun sell(qty: Int, at: Long, productId: String = "p-water", locationId: String = "loc-store"): SaleDto = runBlocking {
        // first throws NoSuchElementException when no product has that id, so an unknown id fails
        // the test at once.
        val p = BackendStandIn.org.products.first { it.id == productId }
        // The water product sells at 1,000 per unit, as the tests show: two of them appear as UGX
        // 2,000 and three as UGX 3,000.
        val total = p.sellingPrice * qty
        val item = CreateSaleItemRequest(p.id, null, p, qty, p.sellingPrice, total, locationId, EpochMillis(at))
        // The total goes in twice with Money.ZERO, so the sale is paid exactly with no change.
        // That is why its receipt later shows 2,000, 2,000 and 0.
        val request = CreateSaleRequest(listOf(item), BackendStandIn.org.organization.id, locationId, total, total, Money.ZERO, EpochMillis(at))
        (container.salesRepository.createSale(request) as ApiResult.Success).data
    }

    /**
     * Top edge in root coordinates; comparing these tells which row the list draws higher.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Substring matching means any node whose text contains the value counts, and an empty result
     * means the text is absent.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    @Test
    fun salesAndOrdersTogetherNewestFirstWithTotals() {
        val now = System.currentTimeMillis()
        sell(2, now - HOUR)
        sell(1, now - 25 * HOUR, productId = "p-soda")
        show()
        // The six transactions are the two sales rung up here plus the four seeded orders.
        compose.onNodeWithText("6 transactions").assertExists()
        // Subtracting 3,500 from 103,000 leaves 99,500, the combined value the four seeded orders
        // must have.
        compose.onNodeWithText("UGX 103,000").assertExists() // 3,500 in store + the four orders
        val rows = listOf("UGX 2,000", "Brian Ssemwogerere", "Aisha Namubiru", "UGX 1,500", "David Tumusiime", "Esther Akello")
        // The rows listed newest first must have ascending tops. The sale from one hour ago comes
        // first, then two orders, then the sale from 25 hours ago, then two older orders.
        assertEquals(rows.map(::top).sorted(), rows.map(::top))
    }

    @Test
    fun cashierSeesOnlyTheSalesOfTheAssignedLocation() {
        val now = System.currentTimeMillis()
        // One sale at each location: 2 × 1,000 at the store and 3 × 1,000 in the van.
        sell(2, now - HOUR)
        sell(3, now - HOUR, locationId = "loc-van")
        runBlocking {
            container.sessionRepository.clear()
            container.authRepository.login(SeedUser.CASHIER.email, SeedUser.CASHIER.password)
        }
        show()
        // After logging in as the cashier, only the van sale (UGX 3,000) is listed. The count of 5
        // is that one sale plus the four orders, so orders are not scoped by location here.
        compose.onNodeWithText("UGX 3,000").assertExists()
        assertTrue(!shown("UGX 2,000"))
        compose.onNodeWithText("5 transactions").assertExists()
    }

    @Test
    fun filterByChannelAndByOrdersThatNeedFulfilment() {
        sell(2, System.currentTimeMillis())
        show()
        // Three of the four seeded orders need fulfilment, which the chip label counts.
        click("Needs fulfillment (3)")
        listOf("Brian Ssemwogerere", "Aisha Namubiru", "David Tumusiime").forEach { compose.onNodeWithText(it).assertExists() }
        // The filter shows only orders needing fulfilment, so both the fulfilled order and the
        // in-store sale are hidden.
        assertTrue(!shown("Esther Akello") && !shown("UGX 2,000"))
        click("Needs fulfillment (3)") // dismisses the filter and keeps the online channel
        compose.onNodeWithText("Esther Akello").assertExists()
        assertTrue(!shown("UGX 2,000"))
        click("In store")
        compose.onNodeWithText("UGX 2,000").assertExists()
        assertTrue(!shown("Brian Ssemwogerere"))
        // "All" clears the channel filter, so the in-store sale and the online orders show
        // together again.
        click("All")
        assertTrue(shown("UGX 2,000") && shown("Esther Akello"))
    }

    @Test
    fun openASaleAndViewItsReceipt() {
        val at = System.currentTimeMillis() - HOUR
        sell(2, at)
        show()
        click("UGX 2,000")
        click("View receipt")
        val line = ReceiptLineArgs("Mineral Water 500ml", 2, 1000, 2000)
        // The amounts follow the same order as in the receipt test, where 3,500 is the total and
        // 1,500 the change. This sale was paid exactly, so its change is 0, and its timestamp is
        // the one given to sell.
        assertEquals(ReceiptArgs("Onetap Demo Traders", "UGX", listOf(line), 2000, 2000, 0, at), receipt)
    }

    @Test
    fun deleteASaleAndSeeAFailure() {
        val now = System.currentTimeMillis()
        // Both sales are taken from the result so their ids can be checked against the backend
        // later.
        val gone = sell(2, now)
        val other = sell(1, now - HOUR)
        show()
        click("UGX 2,000")
        click("Delete sale")
        click("Delete")
        compose.waitForText("Sale deleted")
        // Five transactions remain: the other sale plus the four orders.
        compose.waitForText("5 transactions")
        assertTrue(!shown("UGX 2,000") && BackendStandIn.org.sales.none { it.id == gone.id })
        runBlocking { container.salesRepository.deleteSale(other.id) } // removed elsewhere meanwhile
        // The screen still lists this sale because it was deleted behind its back, so deleting it
        // from the UI meets a backend error.
        click("UGX 1,000")
        click("Delete sale")
        click("Delete")
        // The error message names the missing id, and the row stays in place because the failed
        // delete does not remove it.
        compose.waitForText("No sale with id ${other.id}")
        compose.onNodeWithText("UGX 1,000").assertExists()
    }

    @Test
    fun moveAnOrderToItsNextStatusAndCancelAnother() {
        show()
        click("Brian Ssemwogerere")
        // Confirming an order moves its action button on to the next status, which is what the
        // wait below looks for.
        click("Mark confirmed")
        compose.waitForText("Mark out for delivery")
        assertEquals(OrderStatus.CONFIRMED, BackendStandIn.org.orders.first { it.id == "ord-1" }.status)
        click("Close")
        click("Aisha Namubiru")
        click("Mark cancelled")
        // A cancelled order offers no "Mark …" actions, so the wait ends once every such button is
        // gone.
        compose.waitUntil(10_000) { !shown("Mark ") }
        assertEquals(OrderStatus.CANCELLED, BackendStandIn.org.orders.first { it.id == "ord-2" }.status)
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun exportTodaysSalesReportAsAPdfAndShareIt() {
        val now = System.currentTimeMillis()
        repeat(33) { sell(1, now) } // one page holds 33 rows and the totals
        // Three days old, so it is left out of today's report but included in the all-sales one.
        sell(1, now - 72 * HOUR)
        show()
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Opens the export menu, picks a report and takes the started chooser. It returns the
        // inner send intent and the file under cache/reports named by the shared URI's last
        // segment.
        fun export(item: String): Pair<Intent, File> {
            compose.onNodeWithContentDescription("Export report").performClick()
            click(item)
            compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
            val chooser = app.nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            return send to File(File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "reports"), uri.lastPathSegment!!)
        }
        // ISO-8859-1 maps every byte to one character, so binary PDF streams decode without loss.
        // The first "/Count n" found is read as the page count.
        fun pageCount(pdf: File) = pdf.readText(Charsets.ISO_8859_1).let {
            assertTrue(it.startsWith("%PDF-"))
            Regex("/Count (\\d+)").find(it)!!.groupValues[1].toInt()
        }
        val (send, today) = export("Today's sales report")
        assertEquals(listOf(Intent.ACTION_SEND, "application/pdf"), listOf(send.action, send.type))
        assertTrue(today.name.startsWith("sales_today_"))
        // Today's 33 sales fit one page; the all-sales report has at least one more row and so
        // needs two.
        assertEquals(1, pageCount(today))
        assertEquals(2, pageCount(export("All sales report").second))
    }
}
