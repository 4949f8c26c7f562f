/*
 * Drives the stock movement list and form against BackendStandIn.org and reads back the org's
 * stock, variant allocations and movements after each save. pick opens a picker by the text on its
 * button and clicks the option inside the popup. save taps the form's button, and waitSaved polls
 * the saved flag that onSaved sets. The last test builds StockMovementFormViewModel by hand on an
 * api whose replies it can hold and count, to check that a reply for a superseded choice never
 * overwrites state.
 */
package com.example.onetappos.ui.stockmovements

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.onetappos.data.OrganizationRepository
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.StockRepository
import com.example.onetappos.data.model.AdjustmentReason
import com.example.onetappos.data.model.CreateStockMovementRequest
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.apiWith
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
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
import stubs.backend.BackendStandIn
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StockMovementsTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    private var saved = false
    private val org get() = BackendStandIn.org
    /**
     * Reads the org's current quantity of a product at a location, so each assertion sees the
     * stock after the save.
     */
    private fun stock(location: String, product: String) = org.stockOf(location, product)

    private fun showForm() {
        compose.setContent { OnetapPosTheme { StockMovementFormRoute(onBack = {}, onSaved = { saved = true }) } }
        compose.waitForText("Save movement")
    }

    /** Opens the picker whose button shows [button] and chooses [option] in its menu. */
    private fun pick(button: String, option: String, index: Int = 0) {
        // substring matches buttons that show a prefix such as "From:" followed by the current
        // choice. index chooses among several buttons with the same text, for example on a form
        // with more than one line.
        compose.onAllNodesWithText(button, substring = true)[index].performClick()
        compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
    }

    private fun save() = compose.onNodeWithText("Save movement").performClick()

    /**
     * waitForIdle inside the condition lets pending composition and coroutines run before the flag
     * is read.
     */
    private fun waitSaved() = compose.waitUntil(10_000) { compose.waitForIdle(); saved }

    @Test
    fun productionIntoAStoreGrowsItsStockAndListsIt() {
        compose.setContent {
            OnetapPosTheme {
                val nav = rememberNavController()
                NavHost(nav, startDestination = "list") {
                    composable("list") { StockMovementsRoute(onBack = {}, onAddMovement = { nav.navigate("form") }) }
                    composable("form") { StockMovementFormRoute(onBack = {}, onSaved = { nav.popBackStack() }) }
                }
            }
        }
        compose.waitForText("No stock movements yet.")
        compose.onNodeWithContentDescription("Add stock movement").performClick()
        compose.waitForText("Save movement")
        compose.onNodeWithText("PRODUCTION").performClick()
        pick("To:", "Main Store")
        pick("Choose a product", "Rice 1kg")
        compose.onNodeWithText("Quantity").performTextInput("10")
        save()
        compose.waitForText("Rice 1kg × 10")
        compose.onNodeWithText("To Main Store").assertExists()
        // Main Store starts with 40 rice, so a production of 10 brings it to 50.
        assertEquals(50.0, stock("loc-store", "p-rice"), 0.0)
    }

    @Test
    fun issueTwoLinesOneSplitByVariant() {
        showForm()
        pick("From:", "Main Store")
        pick("To:", "Van 1")
        pick("Choose a product", "Soda 300ml")
        compose.onNodeWithText("Quantity").performTextInput("6")
        compose.onNodeWithText("Add item").performClick()
        pick("Choose a product", "Onetap T-shirt")
        compose.waitForText("Medium")
        compose.onNodeWithText("Small").performTextInput("2")
        compose.onNodeWithText("Medium").performTextInput("1")
        compose.onNodeWithText("Total: 3").assertExists()
        save()
        waitSaved()
        // Soda moves 6 from 60 to 54 at the store and from 12 to 18 in the van. The T-shirt line
        // totals 3, taking the store from 18 to 15 and the van from 5 to 8.
        assertEquals(listOf(54.0, 18.0, 15.0, 8.0), listOf(stock("loc-store", "p-soda"), stock("loc-van", "p-soda"), stock("loc-store", "p-tshirt"), stock("loc-van", "p-tshirt")))
        val split = org.variants.getValue("p-tshirt").associate { v -> v.name to v.allocations.associate { it.stockLocationId to it.quantity } }
        // Each variant's allocation moves by the amount typed for it: Small 2 and Medium 1 go from
        // loc-store to loc-van.
        assertEquals(mapOf("loc-store" to 4.0, "loc-van" to 4.0), split["Small"])
        assertEquals(mapOf("loc-store" to 7.0, "loc-van" to 4.0), split["Medium"])
    }

    @Test
    fun adjustmentNeedsAReasonAndNoMoreThanIsAvailable() {
        showForm()
        compose.onNodeWithText("ADJUSTMENT").performClick()
        save()
        // The checks run in order on each save, so the missing from-location is reported first,
        // then the missing reason, then the quantity above the 40 available. None of these
        // attempts sends anything.
        compose.onNodeWithText("Choose a from-location.").assertExists()
        pick("From:", "Main Store")
        pick("Choose a product", "Rice 1kg")
        compose.waitForText("Available: 40")
        compose.onNodeWithText("Quantity").performTextInput("50")
        save()
        compose.onNodeWithText("Choose a reason for this adjustment.").assertExists()
        pick("Reason:", "DAMAGED")
        save()
        compose.onNodeWithText("Only 40 available.").assertExists()
        compose.onNodeWithText("Quantity").performTextReplacement("5")
        save()
        waitSaved()
        // A write-off: only the from side.
        val m = org.movements.single()
        assertEquals(listOf(AdjustmentReason.DAMAGED, "loc-store", null), listOf(m.reason, m.fromLocationId, m.toLocationId))
        // Only the from side changes: 40 minus 5 leaves 35.
        assertEquals(35.0, stock("loc-store", "p-rice"), 0.0)
    }

    @Test
    fun onlyTheFailedLineIsSentAgain() {
        showForm()
        pick("From:", "Main Store")
        pick("To:", "Van 1")
        pick("Choose a product", "Rice 1kg")
        // Main Store holds 40 rice. The first line of 30 is saved, leaving 10, so the second line
        // of 30 fails with the server's message.
        compose.onNodeWithText("Quantity").performTextInput("30")
        compose.onNodeWithText("Add item").performClick()
        pick("Choose a product", "Rice 1kg")
        compose.onAllNodesWithText("Quantity")[1].performTextInput("30")
        save()
        compose.waitForText("Some items failed to save. Fix them and try again.")
        compose.onNodeWithText("Only 10 of Rice 1kg at Main Store; 30 asked").assertExists()
        assertEquals(1, compose.onAllNodesWithContentDescription("Saved").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescription("Failed").assertExists()
        compose.onAllNodesWithText("Quantity")[1].performTextReplacement("10")
        save()
        waitSaved()
        // Two movements exist, 30 then 10, which shows that the already-saved first line was not
        // sent again.
        assertEquals(listOf(30.0, 10.0), org.movements.map { it.quantity })
    }

    @Test
    fun movementsFilteredByType() {
        runBlocking {
            // The movements are created through the repository before composing, so the list loads
            // both on its first fetch.
            val repo = container.stockMovementsRepository
            repo.create(CreateStockMovementRequest(MovementType.PRODUCTION, "p-rice", 5.0, toLocationId = "loc-store"))
            repo.create(CreateStockMovementRequest(MovementType.ISSUE, "p-soda", 3.0, "loc-store", "loc-van"))
        }
        compose.setContent { OnetapPosTheme { StockMovementsRoute(onBack = {}, onAddMovement = {}) } }
        compose.waitForText("Soda 300ml × 3")
        compose.onNodeWithText("From Main Store · To Van 1").assertExists()
        // hasClickAction picks the ISSUE filter chip rather than the type text on a movement row.
        compose.onNode(hasText("ISSUE") and hasClickAction()).performClick()
        compose.onNodeWithText("Rice 1kg × 5").assertDoesNotExist()
        compose.onNodeWithText("Soda 300ml × 3").assertExists()
        compose.onNodeWithText("All").performClick()
        compose.onNodeWithText("Rice 1kg × 5").assertExists()
    }

    @Test
    fun lateRepliesForAnEarlierChoiceAreDropped() {
        // Holds any reply for Main Store's stock for up to 10 seconds, so it can be released after
        // Van 1's reply has arrived.
        val storeStock = CountDownLatch(1)
        val replies = AtomicInteger()
        val api = apiWith { chain ->
            if (chain.request().url.queryParameter("stockLocationId") == "loc-store") storeStock.await(10, TimeUnit.SECONDS)
            // Counts a reply only after it has come back, so replied can wait for a given number
            // of answered calls.
            chain.proceed(chain.request()).also { replies.incrementAndGet() }
        }
        // The view model is built on this api so its stock, product and organization calls pass
        // through the hook. Movements and the session still come from container.
        val vm = StockMovementFormViewModel(container.stockMovementsRepository, StockRepository(api), ProductsRepository(api),
            OrganizationRepository(api), container.sessionRepository)
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun content() = vm.state.value as StockMovementFormUiState.Content
        /** Waits for [count] replies, then lets the view model take them in. */
        fun replied(count: Int) {
            compose.waitUntil(10_000) { idle(); replies.get() == count }
            // The extra idles let results posted after a reply reach the state before the test
            // reads it.
            repeat(20) { Thread.sleep(10); idle() }
        }
        replied(3) // locations, products and the organization's variant setting
        val line = content().items.single().key
        // The T-shirt's variants come back after the line has moved on to rice, which has none.
        vm.onProductSelected(line, "p-tshirt")
        vm.onProductSelected(line, "p-rice")
        replied(5)
        assertTrue(content().items.single().variants.isEmpty())
        // Main Store's stock comes back after Van 1 was chosen instead.
        vm.onFromLocationSelected("loc-store")
        vm.onFromLocationSelected("loc-van")
        // Van 1 holds 5 rice. The test waits for that value before releasing the held Main Store
        // reply, which then comes back last as reply 7.
        compose.waitUntil(10_000) { idle(); content().stockAtFromLocation["p-rice"] == 5.0 }
        storeStock.countDown()
        replied(7)
        assertEquals(5.0, content().stockAtFromLocation["p-rice"])
    }
}
