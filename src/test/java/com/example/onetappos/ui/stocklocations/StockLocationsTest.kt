/*
 * Drives the stock locations list and a location's detail screen through Compose, joined in a
 * NavHost, and checks them against BackendStandIn.org.locations. The list's onViewItems stores the
 * id, name and JSON of the tapped location in args before navigating, and the detail destination
 * reads them back by position. saveLocation fills the add form, optionally picks an agent from its
 * menu, and then calls saveAndWaitFor. That helper waits until the form has closed and the saved
 * name is shown.
 */
package com.example.onetappos.ui.stocklocations

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.theme.OnetapPosTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class StockLocationsTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    /**
     * Holds the id, name and JSON, in that order, that the detail destination passes to
     * StockLocationDetailRoute.
     */
    private var args = listOf<String>()

    /** The list and a location's detail, joined as AppNavHost joins them. */
    private fun showLocations() = compose.setContent {
        OnetapPosTheme {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "list") {
                composable("list") {
                    StockLocationsRoute(onBack = {}, onViewItems = { id, name, json -> args = listOf(id, name, json); nav.navigate("detail") })
                }
                composable("detail") { StockLocationDetailRoute(args[0], args[1], args[2], onBack = { nav.popBackStack() }) }
            }
        }
    }

    private fun saveLocation(name: String, agent: String? = null) {
        compose.onNodeWithContentDescription("Add stock location").performClick()
        compose.onNodeWithText("Name").performTextInput(name)
        if (agent != null) {
            compose.onNodeWithText("Agent").performClick()
            compose.onNodeWithText("Agent: none").performClick()
            // The form loads its users when it opens; the menu lists them once they are in.
            val option = hasText(agent) and hasAnyAncestor(isPopup())
            compose.waitUntil(10_000) { compose.onAllNodes(option).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(option).performClick()
        }
        saveAndWaitFor(name)
    }

    private fun saveAndWaitFor(name: String) {
        compose.onNodeWithText("Save").performClick()
        // The form's Name field disappears when the form closes. Waiting for it to go makes sure
        // the save has returned before the name is looked for, since the name was also typed into
        // the form itself.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Name").fetchSemanticsNodes().isEmpty() }
        compose.waitForText(name)
    }

    @Test
    fun listCreateStoreAndAgentThenRename() {
        showLocations()
        compose.waitForText("Main Store")
        // The seeded Main Store already has an agent, shown in the row's "Agent:" line.
        compose.onNodeWithText("Agent: Charles Mugisha").assertExists()
        saveLocation("Back Store")
        // A second opening starts a fresh form.
        saveLocation("Van 2", agent = "Irene Nabirye")
        compose.onNodeWithText("Agent: Irene Nabirye").assertExists()
        // The org starts with two locations, so drop(2) leaves only those added here. A location
        // with no agent is saved as STORE, and picking an agent makes it AGENT with the user's id,
        // here u-inventory.
        val added = BackendStandIn.org.locations.drop(2).map { listOf(it.name, it.type, it.agentId) }
        assertEquals(listOf(listOf("Back Store", "STORE", null), listOf("Van 2", "AGENT", "u-inventory")), added)

        compose.onNodeWithText("Back Store").performClick()
        compose.onNodeWithContentDescription("Edit stock location").performClick()
        compose.onNodeWithText("Name").performTextReplacement("Side Store")
        saveAndWaitFor("Side Store")
        // Saving the edit from the detail screen leads back to a screen titled Stock Locations.
        compose.onNodeWithText("Stock Locations").assertExists()
        // Index 2 is the first location added above. It is renamed in place, not added again.
        assertEquals("Side Store", BackendStandIn.org.locations[2].name)
    }

    @Test
    fun openALocationAndSeeItsStock() {
        showLocations()
        compose.waitForText("Main Store")
        compose.onNodeWithText("Main Store").performClick()
        compose.waitForText("Soda 300ml")
        // The price is formatted with digit grouping and "each", while stock quantities show as
        // bare numbers: 60 soda and 18 T-shirts at Main Store.
        compose.onNodeWithText("UGX 1,500 each").assertExists()
        compose.onNodeWithText("60").assertExists()
        compose.onNodeWithText("Onetap T-shirt").assertExists()
        compose.onNodeWithText("18").assertExists()
    }

    @Test
    fun unknownLocationShowsTheErrorWithRetry() {
        // The detail route is shown on its own with an unknown id and an empty JSON object. Retry
        // repeats the same lookup, so the same error returns.
        compose.setContent { OnetapPosTheme { StockLocationDetailRoute("nowhere", "Nowhere", "{}", onBack = {}) } }
        compose.waitForText("No stock location with id nowhere")
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("No stock location with id nowhere")
    }
}
