/*
 * Checks the More menu for a signed-in branch manager: which clickable rows it lists and in what
 * order, that tapping a row reports its route through onNavigate, and that Log out clears the
 * stored session.
 */
package com.example.onetappos.ui.more

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.onetappos.testing.SeedUser
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.nav.Route
import com.example.onetappos.ui.theme.OnetapPosTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MoreTest {
    @get:Rule val standIn = StandInRule(SeedUser.BRANCH_MANAGER)
    @get:Rule val compose = createComposeRule()

    @Test
    fun menuFollowsRoleAndFlagsAndLogOutClearsTheSession() {
        var opened: Route? = null
        compose.setContent { OnetapPosTheme { MoreRoute(onNavigate = { opened = it }) } }
        compose.waitForText("Customer Balances")
        // Reads the text of every clickable node in order, so the assertion fixes both which rows
        // show and their order.
        val rows = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
        // Unlike moreItemsFor for a branch manager with no flags, this list also has the stock,
        // expense and customer-balance rows, and it has Log out but no Staff.
        assertEquals(
            listOf("Overview", "Stock Locations", "Stock Movements", "Expenses", "Customer Balances", "Wallet", "Storefront", "Settings", "Log out"),
            rows,
        )
        // The seeded user's name is shown in the menu; its disappearance below shows the logout
        // took effect.
        compose.onNodeWithText("Beatrice Auma").assertExists()
        compose.onNodeWithText("Customer Balances").performClick()
        assertEquals(Route.CustomerBalances, opened)
        // Log out may sit below the visible area, hence the scroll.
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        // Waits for the name to leave the screen before checking that the session is gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Beatrice Auma").fetchSemanticsNodes().isEmpty() }
        assertNull(runBlocking { container.sessionRepository.currentOrNull() })
    }
}
