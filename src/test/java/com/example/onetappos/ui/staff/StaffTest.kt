/*
 * Drives the staff list and staff form through Compose under Robolectric, with both routes joined
 * in one NavHost, and checks the screens against the users held by BackendStandIn.org. Every test
 * must call showStaff first. It stores the list's StaffViewModel in list and hands the tapped
 * row's JSON to the form through json, so the form reads whatever the last click left there.
 * saveAndWaitForList taps Save and waits for the list's summary line, which shows that the form
 * has popped back.
 */
package com.example.onetappos.ui.staff

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.theme.OnetapPosTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp") // the whole list composed
class StaffTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    /**
     * A getter, so each read fetches the org's user list afresh and assertions see it as it stands
     * after the UI's saves and deletes.
     */
    private val users get() = BackendStandIn.org.users
    /**
     * Set when the list destination composes, so reading it before showStaff has composed the list
     * throws.
     */
    private lateinit var list: StaffViewModel
    /**
     * Null opens an empty form for a new member and a row's JSON opens it for editing. It is
     * assigned before navigate so the form destination composes with the right value.
     */
    private var json: String? = null

    /** The list and the form, joined as AppNavHost joins them. */
    private fun showStaff() = compose.setContent {
        OnetapPosTheme {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "list") {
                composable("list") {
                    // This is scoped to the list's back stack entry, so the same view model
                    // survives the trip to the form and back and reloads after a save.
                    list = viewModel(factory = StaffViewModel.Factory)
                    StaffRoute(onBack = {}, onAddStaff = { json = null; nav.navigate("form") }, onOpenStaff = { json = it; nav.navigate("form") }, viewModel = list)
                }
                composable("form") { StaffFormRoute(json, onBack = { nav.popBackStack() }, onSaved = { nav.popBackStack() }) }
            }
        }
    }

    /**
     * hasText matches the whole text by default, so this is true only when some node reads exactly
     * this string. It is used with waitUntil to wait for a row to disappear.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun saveAndWaitForList() {
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The list's summary line always carries this phrase whatever the counts are, so this wait
        // ends once the list is showing again.
        compose.waitForText("in the last 30 days")
    }

    @Test
    fun addACashier() {
        showStaff()
        // The seed has five staff, and one of them joined within 30 days. The member added below
        // is created now, so both counts go up by one to 6 and 2.
        compose.waitForText("5 staff members · 1 new in the last 30 days")
        compose.onNodeWithContentDescription("Add staff member").performClick()
        compose.onNodeWithText("First name").performTextInput("Ruth")
        compose.onNodeWithText("Last name").performTextInput("Akello")
        compose.onNodeWithText("Email").performTextInput("ruth@onetap.test")
        compose.onNodeWithText("Phone").performTextInput("+256700000009")
        // isSelectable picks the role option rather than any other node that reads Cashier. The
        // form is long, so the option is scrolled into view first.
        compose.onNode(hasText("Cashier") and isSelectable()).performScrollTo().performClick()
        saveAndWaitForList()
        compose.waitForText("6 staff members · 2 new in the last 30 days")
        compose.onNodeWithText("Ruth Akello").assertExists()
        val ruth = users.single { it.email == "ruth@onetap.test" }
        // The role is stored as the key "cashier", not as the label shown on the button.
        assertEquals(listOf("Ruth", "Akello", "+256700000009", "cashier"), listOf(ruth.firstName, ruth.lastName, ruth.phone, ruth.role))
    }

    @Test
    fun editARoleAndDeleteAStaffMember() {
        showStaff()
        compose.waitForText("Beatrice Auma")
        compose.onNodeWithText("Beatrice Auma").performClick()
        compose.waitForText("Edit staff member")
        compose.onNode(hasText("Inventory Manager") and isSelectable()).performScrollTo().performClick()
        saveAndWaitForList()
        // The label "Inventory Manager" is saved as the key "inventoryManager". The member's old
        // role label then leaves the list, and the wait below relies on that.
        assertEquals("inventoryManager", users.single { it.id == "u-branch" }.role)
        compose.waitUntil(10_000) { !shown("Branch Manager") }

        // An owner's role is shown, not offered.
        compose.onNodeWithText("Olivia Nakato").performClick()
        compose.waitForText("Edit staff member")
        compose.onNodeWithText("Owner").assertExists()
        // No selectable node at all means the form offers an owner no role options.
        assertTrue(compose.onAllNodes(isSelectable()).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithContentDescription("Back").performClick()

        compose.waitForText("Charles Mugisha")
        compose.onNodeWithContentDescription("Delete Charles Mugisha").performClick()
        // Cancel in the confirm dialog deletes nothing. Only the second attempt, confirmed with
        // Delete, removes u-cashier.
        compose.onNodeWithText("Cancel").performClick()
        assertTrue(users.any { it.id == "u-cashier" })
        compose.onNodeWithContentDescription("Delete Charles Mugisha").performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Staff member deleted")
        compose.waitUntil(10_000) { !shown("Charles Mugisha") }
        assertFalse(users.any { it.id == "u-cashier" })
    }

    @Test
    fun staffAreTheFiveRolesNewestFirstAndNewWithinThirtyDays() {
        showStaff()
        compose.waitForText("5 staff members")
        // This cast succeeds only once the content has loaded, which the wait above ensures.
        val content = list.state.value as StaffUiState.Content
        // Seed ages in days: cashier 12, inventory 40, branch 90, general 120, owner 200; the vendor is left out.
        assertEquals(listOf("u-cashier", "u-inventory", "u-branch", "u-general", "u-owner"), content.staff.map { it.id })
        // With the seed ages listed above, only the cashier at 12 days is under 30, so the count
        // is 1.
        assertEquals(1, content.newStaffCount)
        // isStaff accepts exactly the five role keys and is case-sensitive, so "Owner" fails.
        // Vendor, customer, "manager" and null are not staff.
        assertEquals(
            listOf(true, true, true, true, true, false, false, false, false, false),
            listOf("owner", "generalManager", "branchManager", "cashier", "inventoryManager", "vendor", "customer", "Owner", "manager", null)
                .map { UserDto("x", role = it).isStaff() },
        )
    }
}
