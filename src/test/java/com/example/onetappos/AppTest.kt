package com.example.onetappos

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onetappos.testing.SeedUser
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn

/** The app as its users run it: MainActivity started from the manifest's launcher entry. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class AppTest {
    @get:Rule(order = 0) val standIn = StandInRule(user = null)
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private lateinit var app: ActivityScenario<MainActivity>
    private val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun start(savedSession: SeedUser? = null) {
        if (savedSession != null) runBlocking { container.authRepository.login(savedSession.email, savedSession.password) }
        val context = ApplicationProvider.getApplicationContext<Context>()
        app = ActivityScenario.launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    private fun logIn(user: SeedUser) {
        compose.waitForText("Forgot password?")
        compose.onNodeWithText("Email").performTextInput(user.email)
        compose.onNodeWithText("Password").performTextInput(user.password)
        compose.onNode(hasText("Log in") and hasClickAction()).performClick()
        waitForTabs()
    }

    private fun waitForTabs() = compose.waitUntil(10_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
    private fun tabs() = compose.onAllNodes(tab).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
    private fun selectedTab() = compose.onAllNodes(tab and SemanticsMatcher.expectValue(SemanticsProperties.Selected, true))
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()
    private fun back() = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens each More entry in turn: its screen replaces More, and Back returns to More. */
    private fun openEachMoreItem(vararg labels: String) {
        click("More")
        compose.waitForText("Log out")
        labels.forEach { label ->
            compose.waitForText(label) // the organization's entries come with its flags
            compose.onNodeWithText(label).performScrollTo().performClick()
            compose.waitUntil(10_000) { !shown("Log out") && shown(label) }
            back()
            compose.waitForText("Log out")
        }
    }

    @Test
    fun firstStartShowsLoginThenTheOwnersTabsAndMore() {
        start()
        logIn(SeedUser.OWNER)
        assertEquals(listOf("New Order", "Sales", "Products", "More"), tabs())
        openEachMoreItem("Overview", "Stock Locations", "Stock Movements", "Expenses", "Customer Balances", "Wallet",
            "Storefront", "Staff", "Settings")
    }

    @Test
    fun eachRoleGetsItsOwnTabsAndMoreEntries() {
        start()
        logIn(SeedUser.CASHIER)
        assertEquals(listOf("New Order", "Sales", "More"), tabs())
        click("More")
        compose.waitForText("CASHIER")
        assertEquals(listOf("Log out"), compose.onAllNodes(hasClickAction() and !tab).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() })
        click("Log out")
        logIn(SeedUser.INVENTORY_MANAGER)
        assertEquals(listOf("Products", "More"), tabs())
        openEachMoreItem("Overview", "Stock Locations", "Stock Movements", "Expenses")
    }

    @Test
    fun savedSessionSkipsLoginAndLogOutLeavesNothingBehindIt() {
        start(savedSession = SeedUser.OWNER)
        waitForTabs()
        assertTrue(!shown("Forgot password?"))
        click("More")
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        compose.waitForText("Forgot password?")
        var closed = false
        app.onActivity { it.onBackPressedDispatcher.onBackPressed(); closed = it.isFinishing }
        assertTrue(closed)
    }

    @Test
    fun saleFromNewOrderOpensTheReceiptAndBackReturns() {
        start(savedSession = SeedUser.CASHIER)
        compose.waitForText("Mineral Water 500ml")
        click("Mineral Water 500ml")
        compose.waitForText("Checkout: 1 item, UGX 1,000")
        click("Checkout: 1 item, UGX 1,000")
        compose.onNodeWithText("Amount received").performTextInput("1000")
        click("Complete Sale")
        compose.waitForText("Thank you for your business!")
        assertEquals(1, BackendStandIn.org.sales.size)
        assertEquals(emptyList<String>(), tabs())
        back()
        compose.waitUntil(10_000) { !shown("Thank you for your business!") && tabs().isNotEmpty() }
        compose.waitForText("Mineral Water 500ml")
    }

    @Test
    fun tabsStayOneDeepAndASessionEndingOnAPushedScreenGoesToLogin() {
        start(savedSession = SeedUser.OWNER)
        waitForTabs()
        compose.onNode(tab and hasText("Sales")).performClick()
        compose.onNode(tab and hasText("Products")).performClick()
        back()
        compose.waitUntil(10_000) { selectedTab() == listOf("New Order") }
        compose.onNode(tab and hasText("Products")).performClick()
        compose.onNodeWithContentDescription("Add product").performClick()
        compose.waitForText("Sold by unit")
        runBlocking { container.sessionRepository.clear() }
        compose.waitForText("Forgot password?")
    }
}
