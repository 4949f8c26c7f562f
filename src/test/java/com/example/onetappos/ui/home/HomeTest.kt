/*
 * Drives the home (new order) screen through Compose UI tests under Robolectric, signed in by
 * StandInRule as the seeded owner unless a test logs in again. Each test taps products, checkout
 * and payment controls by their visible text and waits for the checkout summary to show the
 * expected item count and total. It then checks the sales and stock recorded in
 * BackendStandIn.org. Most tests start with showHome, which mounts HomeRoute, swaps in
 * ReceiptRoute once a sale completes and keeps the receipt arguments in the receipt field.
 */
package com.example.onetappos.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.model.CreateStockLocationRequest
import com.example.onetappos.testing.SeedUser
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.nav.ReceiptArgs
import com.example.onetappos.ui.nav.encodeToJson
import com.example.onetappos.ui.receipt.ReceiptRoute
import com.example.onetappos.ui.theme.OnetapPosTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import stubs.scanner.ShadowGmsBarcodeScanning

/**
 * Every test runs on a 411 by 1000 dp screen set by the qualifiers.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class HomeTest {
    /**
     * Each test starts signed in as the seeded owner.
     */
    @get:Rule val standIn = StandInRule(SeedUser.OWNER)
    @get:Rule val compose = createComposeRule()

    /**
     * Set by HomeRoute's onOpenReceipt callback; the store-switching test polls it to know the
     * sale has finished.
     */
    private var receipt: ReceiptArgs? = null
    /**
     * A getter, so each assertion reads BackendStandIn's organization data as it is at that
     * moment.
     */
    private val org get() = BackendStandIn.org

    /** HomeRoute, and the receipt it opens as AppNavHost does. */
    private fun showHome(waitFor: String) {
        compose.setContent {
            // Holds the encoded receipt. While it is null the home screen shows; once the first
            // completed sale sets it, ReceiptRoute replaces HomeRoute for the rest of the test.
            var json by remember { mutableStateOf<String?>(null) }
            OnetapPosTheme {
                json?.let { ReceiptRoute(it, onDone = {}) }
                    ?: HomeRoute(onOpenReceipt = { receipt = it; json = it.encodeToJson() })
            }
        }
        // Returns only once the given text is on screen, so later clicks find the loaded product
        // list.
        compose.waitForText(waitFor)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Taps a product tile and waits for the checkout summary to show the new count and total, e.g.
     * "Checkout: 1 item, UGX 1,000" after the first water.
     */
    private fun add(product: String, summary: String) { click(product); compose.waitForText(summary) }
    /**
     * Passes if each text is on at least one node, so a text shown more than once, such as a total
     * repeated on the receipt, does not fail a single-node lookup; the text itself is the failure
     * message.
     */
    private fun assertShown(vararg texts: String) =
        texts.forEach { assertTrue(it, compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }

    /**
     * Opens checkout by tapping the summary row and types the cash received; completing the sale
     * is left to the caller.
     */
    private fun payCash(summary: String, amount: String) {
        click(summary)
        compose.onNodeWithText("Amount received").performTextInput(amount)
    }

    @Test
    fun cashSaleOfTwoProducts() {
        showHome("Mineral Water 500ml")
        // Two waters at 1,000 and one soda at 1,500 give 3 items and 3,500; 5,000 received leaves
        // the 1,500 change awaited below.
        add("Mineral Water 500ml", "Checkout: 1 item, UGX 1,000")
        add("Mineral Water 500ml", "Checkout: 2 items, UGX 2,000")
        add("Soda 300ml", "Checkout: 3 items, UGX 3,500")
        payCash("Checkout: 3 items, UGX 3,500", "5000")
        compose.waitForText("UGX 1,500")
        click("Complete Sale")
        compose.waitForText("Thank you for your business!")
        assertShown("Mineral Water 500ml", "2 x UGX 1,000", "UGX 2,000", "Soda 300ml", "1 x UGX 1,500", "UGX 3,500", "UGX 5,000")
        // single() also proves that exactly one sale was recorded.
        val sale = org.sales.single()
        assertEquals(
            listOf(3500L, 5000L, 1500L, "cash", "loc-store", listOf("p-water" to 2, "p-soda" to 1)),
            listOf(sale.totalAmount.shillings, sale.amountReceived.shillings, sale.change.shillings, sale.paymentMethod,
                sale.stockLocationId, sale.items.map { it.productId to it.quantity }),
        )
        // The sold units come off loc-store, leaving 118 waters and 59 sodas there.
        assertEquals(118.0 to 59.0, org.stockOf("loc-store", "p-water") to org.stockOf("loc-store", "p-soda"))
    }

    @Test
    fun mobileMoneySaleNeedsAPhoneNumber() {
        showHome("Rice 1kg")
        add("Rice 1kg", "Checkout: 1 item, UGX 5,500")
        click("Checkout: 1 item, UGX 5,500")
        click("Mobile Money")
        // Completing a mobile money sale is blocked until a phone number is entered.
        compose.onNodeWithText("Complete Sale").assertIsNotEnabled()
        compose.onNodeWithText("Customer phone").performTextInput("0772123456")
        click("Complete Sale")
        compose.waitForText("Thank you for your business!")
        val sale = org.sales.single()
        // No cash is typed for mobile money: amount received equals the 5,500 total and change is
        // 0.
        assertEquals(listOf("mobile_money", "0772123456", 5500L, 0L),
            listOf(sale.paymentMethod, sale.phoneNumber, sale.amountReceived.shillings, sale.change.shillings))
    }

    @Test
    @Config(shadows = [ShadowGmsBarcodeScanning::class])
    fun addByBarcodeTypedOrScanned() {
        showHome("Soda 300ml")
        // Typing a barcode and pressing the keyboard action adds its product, here one costing UGX
        // 1,500.
        compose.onNodeWithText("Search or barcode").performTextInput("6001000000028")
        compose.onNodeWithText("Search or barcode").performImeAction()
        compose.waitForText("Checkout: 1 item, UGX 1,500")
        // nextCode is set before each Scan barcode tap so that tap yields this code; it adds a
        // 1,000 item, and 1,500 + 1,000 = 2,500.
        ShadowGmsBarcodeScanning.nextCode = "6001000000011"
        compose.onNodeWithContentDescription("Scan barcode").performClick()
        compose.waitForText("Checkout: 2 items, UGX 2,500")
        // A code that matches no product adds nothing and shows a message instead.
        ShadowGmsBarcodeScanning.nextCode = "9999999999999"
        compose.onNodeWithContentDescription("Scan barcode").performClick()
        compose.waitForText("No product found for that barcode")
    }

    @Test
    fun variantPickedAndPricedByItsOverride() {
        showHome("Onetap T-shirt")
        click("Onetap T-shirt")
        compose.waitForText("Large")
        // Tapping the product opens a variant choice that lists the other sizes, the 27,000
        // override price and a count of 4 available.
        assertShown("Small", "Medium", "UGX 27,000", "4 available")
        add("Large", "Checkout: 1 item, UGX 27,000")
        click("Checkout: 1 item, UGX 27,000")
        // The checkout line names both the product and the chosen variant.
        compose.waitForText("Onetap T-shirt — Large")
    }

    @Test
    fun chooseAmongStoresOrSellFromTheAssignedLocation() {
        // Adds a second store so the owner has a choice; the result is cast to Success below to
        // read its id.
        val branch = runBlocking { container.stockLocationsRepository.create(CreateStockLocationRequest("Branch Store", "STORE")) }
        // The view model is keyed by user name, so changing user builds a fresh HomeViewModel that
        // reads the new session.
        var user by mutableStateOf(SeedUser.OWNER)
        compose.setContent {
            OnetapPosTheme { HomeRoute({ receipt = it }, viewModel(key = user.name, factory = HomeViewModel.Factory)) }
        }
        compose.waitForText("Main Store")
        click("Change")
        compose.waitForText("Branch Store")
        click("Branch Store")
        compose.waitForText("Change")
        // After picking, only the chosen store is shown.
        compose.onNodeWithText("Main Store").assertDoesNotExist()
        // The choice is kept as the last selected location.
        assertEquals((branch as ApiResult.Success).data.id, runBlocking { container.sessionRepository.lastSelectedLocationIdOrNull() })

        // Logs the cashier in through the repository, replacing the owner's session, before the
        // screen is rebuilt for that user.
        runBlocking { check(container.authRepository.login(SeedUser.CASHIER.email, SeedUser.CASHIER.password) is ApiResult.Success) }
        user = SeedUser.CASHIER
        compose.waitForText("Van 1")
        // A cashier sells only from the assigned location, Van 1, and gets no Change control.
        compose.onNodeWithText("Change").assertDoesNotExist()
        add("Rice 1kg", "Checkout: 1 item, UGX 5,500")
        payCash("Checkout: 1 item, UGX 5,500", "5500")
        click("Complete Sale")
        // Idles inside the wait so the app's coroutines can finish the sale and call
        // onOpenReceipt.
        compose.waitUntil(10_000) { compose.waitForIdle(); receipt != null }
        assertEquals("loc-van", org.sales.single().stockLocationId)
        // Selling one rice from the van leaves 4 there.
        assertEquals(4.0, org.stockOf("loc-van", "p-rice"), 0.0)
    }

    @Test
    fun quantityCappedPriceFlooredShortCashRefused() {
        showHome("Onetap T-shirt")
        click("Onetap T-shirt")
        compose.waitForText("Large")
        add("Large", "Checkout: 1 item, UGX 27,000")
        click("Checkout: 1 item, UGX 27,000")
        // Five taps would reach 6, but the quantity stops at the 4 Large held at Main Store: 4 x
        // 27,000 = 108,000.
        repeat(5) { click("+") }
        compose.waitForText("UGX 108,000") // only 4 Large at Main Store
        compose.onNodeWithText("Price").performTextReplacement("15000")
        compose.waitForText("UGX 80,000") // 4 x the reserve price 20,000
        // 79,999 is one shilling short of the 80,000 total, so completing is refused and no sale
        // is stored.
        compose.onNodeWithText("Amount received").performTextInput("79999")
        click("Complete Sale")
        compose.waitForText("Amount received is less than the total")
        assertTrue(org.sales.isEmpty())
    }
}
