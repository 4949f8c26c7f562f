/*
 * Composes the customer balances list and detail routes under Robolectric against BackendStandIn
 * and drives them as a user would. Customers and their charges are created beforehand through the
 * app's repository. The screen is then composed and polled with waitForText, and effects are
 * checked both in the UI text and in BackendStandIn.org. One test builds its own view model over
 * apiWith so that a single endpoint fails.
 */
package com.example.onetappos.ui.customerbalances

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.CustomerBalancesRepository
import com.example.onetappos.data.model.Money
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
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp") // the whole detail screen composed
class CustomerBalancesTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    /** A customer made through the app's repository, with manual charges (negative: credits) in order. */
    private fun customer(name: String, vararg charges: Long): String = runBlocking {
        val repo = container.customerBalancesRepository
        val id = (repo.createCustomer(name, null, null, null, BackendStandIn.org.organization.id) as ApiResult.Success).data.id
        // The 5 ms sleeps give each adjustment a later time than the one before, so history order
        // is fixed.
        charges.forEach { Thread.sleep(5); repo.adjustBalance(id, Money(it), null) }
        id
    }

    private fun showList() = compose.setContent { OnetapPosTheme { CustomerBalancesRoute(onBack = {}, onOpenCustomer = {}) } }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun totalsAndFiltersByMeaning() {
        // The balances are 50, -20, 0 and -5. Receivables sum to 50, and credits show as the
        // positive 25 from -20 plus -5.
        customer("Ann", 50); customer("Ben", -20); customer("Cal"); customer("Dee", -5)
        showList()
        compose.waitForText("Owes 50")
        compose.onNodeWithText("50").assertExists() // receivables: positive balances
        compose.onNodeWithText("25").assertExists() // credits: negative balances, as amounts
        // visible keeps the order of rows, so each comparison checks exactly which rows a filter
        // hides.
        val rows = listOf("Owes 50", "In credit 20", "Settled", "In credit 5")
        fun visible() = rows.filter(::shown)
        assertEquals(rows, visible())
        // Receivables keeps positive balances and Credits keeps negative ones. A settled zero
        // balance appears only under All.
        compose.onNodeWithText("Receivables").performClick()
        assertEquals(listOf("Owes 50"), visible())
        compose.onNodeWithText("Credits").performClick()
        assertEquals(listOf("In credit 20", "In credit 5"), visible())
        compose.onNodeWithText("All").performClick()
        assertEquals(rows, visible())
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // in the tall window, a dialog with text fields never idles
    fun addCustomerWithOpeningBalance() {
        showList()
        compose.waitForText("No customers here yet.")
        compose.onNodeWithContentDescription("Add customer").performClick()
        compose.onNodeWithText("First name").performTextInput("Grace")
        compose.onNodeWithText("Last name").performTextInput("Atim")
        // The opening balance of 4000 must end up owed and shown with a grouping comma.
        compose.onNodeWithText("Opening balance (optional)").performTextInput("4000")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Grace Atim")
        compose.onNodeWithText("Owes 4,000").assertExists()
        // Customers are stored among the backend's users, so the new one is found there by first
        // name.
        val grace = BackendStandIn.org.users.single { it.firstName == "Grace" }
        assertEquals(Money(4000), BackendStandIn.org.customerBalance(grace.id))
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun aLostOpeningBalanceIsReported() {
        // Only requests whose path ends in /adjust fail with IOException, so creating the customer
        // still succeeds.
        val vm = CustomerBalancesViewModel(CustomerBalancesRepository(apiWith { chain ->
            if (chain.request().url.encodedPath.endsWith("/adjust")) throw IOException("offline")
            chain.proceed(chain.request())
        }), container.sessionRepository)
        compose.setContent { OnetapPosTheme { CustomerBalancesRoute(onBack = {}, onOpenCustomer = {}, viewModel = vm) } }
        compose.waitForText("No customers here yet.")
        compose.onNodeWithContentDescription("Add customer").performClick()
        compose.onNodeWithText("First name").performTextInput("Grace")
        compose.onNodeWithText("Opening balance (optional)").performTextInput("4000")
        compose.onNodeWithText("Save").performClick()
        // The customer is kept with a zero balance, and the screen reports that the opening
        // balance was lost instead of showing it as owed.
        compose.waitForText("opening balance was not saved")
        compose.onNodeWithText("Settled").assertExists()
    }

    @Test
    fun recordPaymentFromTheListAndComeBack() {
        val id = customer("Hana", 5000)
        // A Compose state acts as navigation. Setting it shows the detail route, and clearing it
        // returns to the list, which must then show fresh data.
        var open by mutableStateOf<String?>(null)
        compose.setContent {
            OnetapPosTheme {
                open?.let { CustomerDetailRoute(it, onBack = { open = null }) }
                    ?: CustomerBalancesRoute(onBack = {}, onOpenCustomer = { open = it })
            }
        }
        compose.waitForText("Owes 5,000")
        compose.onNodeWithText("Hana").performClick()
        compose.waitForText("Record a payment")
        assertEquals(id, open)
        // Paying 2000 against 5000 leaves 3,000 owed, and the reference appears in the history
        // line.
        compose.onNodeWithText("Payment amount").performTextInput("2000")
        compose.onNodeWithText("Reference (optional)").performTextInput("MM-1")
        compose.onNodeWithText("Record payment").performClick()
        compose.waitForText("Payment (MM-1)")
        compose.onNodeWithText("Owes 3,000").assertExists()
        compose.onNodeWithText("Payment recorded").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        // Back on the list, CustomerBalancesRoute must show the reduced balance.
        compose.waitForText("Owes 3,000")
        // Exactly one payment record, of 2000, reaches the backend.
        assertEquals(listOf(Money(2000)), BackendStandIn.org.payments.map { it.amount })
    }

    @Test
    fun addChargeThenDeleteCustomer() {
        val id = customer("Ivan")
        var back = false
        compose.setContent { OnetapPosTheme { CustomerDetailRoute(id, onBack = { back = true }) } }
        compose.waitForText("Add a charge")
        compose.onNodeWithText("Charge amount").performTextInput("1500")
        compose.onNodeWithText("Note (optional)").performTextInput("Bag")
        compose.onNodeWithText("Add charge").performClick()
        compose.waitForText("Manual charge: Bag")
        compose.onNodeWithText("Owes 1,500").assertExists()
        compose.onNodeWithContentDescription("Delete customer").performClick()
        // Cancelling the confirmation leaves the customer in place; only Delete removes it.
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(BackendStandIn.org.users.any { it.id == id })
        compose.onNodeWithContentDescription("Delete customer").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Calling waitForIdle inside the condition lets the delete call and the onBack callback
        // run before back is read.
        compose.waitUntil(10_000) { compose.waitForIdle(); back }
        assertTrue(BackendStandIn.org.users.none { it.id == id })
    }

    @Test
    fun historyIsNewestFirstWithPaymentsNegative() {
        val id = customer("Joy", 5000)
        runBlocking {
            val repo = container.customerBalancesRepository
            val me = container.sessionRepository.currentOrNull()!!
            // The sleeps order the three records as charge 5000, payment 2000, charge 700, leaving
            // 3,700 owed.
            Thread.sleep(5); repo.addPayment(Money(2000), null, id, me.userId, me.organizationId)
            Thread.sleep(5); repo.adjustBalance(id, Money(700), "Bag")
        }
        lateinit var vm: CustomerDetailViewModel
        compose.setContent {
            OnetapPosTheme {
                vm = viewModel(factory = CustomerDetailViewModel.factory(id))
                CustomerDetailRoute(id, onBack = {}, viewModel = vm)
            }
        }
        compose.waitForText("Owes 3,700")
        // History lists them newest first, with the payment as a negative amount and the charges
        // as positive ones.
        val history = (vm.state.value as CustomerDetailUiState.Content).history
        assertEquals(
            listOf("Manual charge: Bag" to 700L, "Payment" to -2000L, "Manual charge" to 5000L),
            history.map { it.description to it.amount.shillings },
        )
        assertEquals(listOf(HistoryItemType.ADJUSTMENT, HistoryItemType.PAYMENT, HistoryItemType.ADJUSTMENT), history.map { it.type })
    }
}
