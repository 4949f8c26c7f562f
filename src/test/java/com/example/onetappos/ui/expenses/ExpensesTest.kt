/*
 * Composes ExpensesRoute, and in one test StaffFormRoute, against BackendStandIn. It works the
 * expense list, its form and the category picker as a user would. Fixtures are created through the
 * app's expenses repository, the UI is polled until the backend's answer shows, and outcomes are
 * checked in the text and in BackendStandIn.org. The last test swaps routes through a Compose
 * state to check both forms' validation messages.
 */
package com.example.onetappos.ui.expenses

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.model.CreateExpenseRequest
import com.example.onetappos.data.model.Money
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.staff.StaffFormRoute
import com.example.onetappos.ui.theme.OnetapPosTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ExpensesTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    private val org get() = BackendStandIn.org

    /** Expenses made through the app's repository, to the seed's vendor, newest last. */
    private fun expenses(vararg rows: Triple<String, Long, String>) = runBlocking {
        val repo = container.expensesRepository
        // Each distinct category name is created once, and its id is reused for every row that
        // names it.
        val categories = rows.map { it.first }.distinct().associateWith {
            (repo.createCategory(it, org.organization.id) as ApiResult.Success).data.id
        }
        rows.forEach { (category, amount, description) ->
            Thread.sleep(5)
            repo.createExpense(CreateExpenseRequest(categories.getValue(category), null, "u-vendor", Money(amount), description))
        }
    }

    private fun showList() = compose.setContent { OnetapPosTheme { ExpensesRoute(onBack = {}) } }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Matching on isSelectable as well as the text picks the filter chip, not a row or total with
     * the same label.
     */
    private fun chip(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()

    private fun addCategoryInPicker(name: String) {
        compose.waitForText("New category")
        // The + button adds whatever is typed in New category. The wait ends when the picker shows
        // a delete control for that name, after the backend has accepted it.
        compose.onNodeWithText("New category").performTextReplacement(name)
        compose.onNodeWithText("+").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Delete $name")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun recordAnExpenseWithANewCategoryAndAVendor() {
        showList()
        compose.waitForText("No expenses yet.")
        compose.onNodeWithContentDescription("Add expense").performClick()
        compose.onNodeWithText("Category: choose").performClick()
        addCategoryInPicker("Fuel")
        // Once added, the category is chosen by tapping its name in the picker.
        compose.onNodeWithText("Fuel").performClick()
        compose.onNodeWithText("Vendor: choose").performClick()
        // Vendors load asynchronously, so the seeded vendor's name is awaited before it is tapped.
        compose.waitForText("Kampala Wholesale Ltd")
        compose.onNodeWithText("Kampala Wholesale Ltd").performClick()
        compose.onNodeWithText("Invoice ID").performTextInput("INV-7")
        compose.onNodeWithText("Amount").performTextInput("25000")
        compose.onNodeWithText("Description").performTextInput("Diesel")
        compose.onNodeWithText("Save").performClick()
        // Total, this month and the row, once the list has reloaded.
        compose.waitUntil(10_000) { count("UGX 25,000") == 3 }
        compose.onNodeWithText("Kampala Wholesale Ltd · Invoice INV-7", substring = true).assertExists()
        val saved = org.expenses.single()
        // The saved expense holds the chosen category by id, the seeded vendor id u-vendor, and
        // the typed invoice, description and amount.
        assertEquals(listOf("Fuel", "u-vendor", "INV-7", "Diesel", Money(25000)),
            listOf(org.expenseCategories.single { it.id == saved.expenseCategoryId }.name, saved.vendorId, saved.invoiceId, saved.description, saved.amount))
    }

    @Test
    fun editAnAmountAndDeleteAnotherExpense() {
        expenses(Triple("Fuel", 5000, "Diesel"), Triple("Rent", 100000, "March rent"))
        showList()
        // 105,000 is 5,000 plus 100,000; after Diesel is edited to 7,000 the total must become
        // 107,000.
        compose.waitForText("UGX 105,000")
        compose.onNodeWithText("Diesel", substring = true).performClick()
        compose.waitForText("Vendor: Kampala Wholesale Ltd")
        compose.onNodeWithText("Edit expense").assertExists()
        compose.onNodeWithText("Amount").performTextReplacement("7000")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("UGX 107,000")
        assertEquals(Money(7000), org.expenses.single { it.description == "Diesel" }.amount)

        // Every row has a delete icon with the same description, so the one inside the March rent
        // row is selected by its ancestor.
        val deleteRent = hasContentDescription("Delete expense") and hasAnyAncestor(hasText("March rent"))
        compose.onNode(deleteRent).performClick()
        // Cancel must not delete anything, so the backend still has both expenses.
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(2, org.expenses.size)
        compose.onNode(deleteRent).performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Expense deleted")
        compose.waitUntil(10_000) { !shown("March rent") }
        assertEquals(listOf("Diesel"), org.expenses.map { it.description })
    }

    @Test
    fun filterByCategoryThisMonthAndSearch() {
        expenses(Triple("Fuel", 5000, "Diesel for the van"), Triple("Rent", 100000, "March rent"), Triple("Fuel", 3000, "Petrol"))
        showList()
        compose.waitForText("Petrol")
        val rows = listOf("Diesel for the van", "March rent", "Petrol")
        fun visible() = rows.filter(::shown)
        // Three expenses, but only two distinct categories.
        compose.onNodeWithText("2").assertExists() // categories
        chip("Rent")
        assertEquals(listOf("March rent"), visible())
        chip("All")
        // All three were created just now, so the this-month chip hides none of them.
        chip("Only this month")
        assertEquals(rows, visible())
        // Search ignores case and combines with the chosen category. With Rent chosen as well,
        // nothing matches.
        compose.onNodeWithText("Search").performTextInput("DIESEL")
        assertEquals(listOf("Diesel for the van"), visible())
        chip("Rent")
        compose.waitForText("No matching expenses.")
    }

    @Test
    fun addAndDeleteCategoriesInThePicker() {
        showList()
        compose.waitForText("No expenses yet.")
        compose.onNodeWithContentDescription("Add expense").performClick()
        compose.onNodeWithText("Category: choose").performClick()
        addCategoryInPicker("Rent")
        addCategoryInPicker("Fuel")
        // Categories are kept in the order they were added.
        assertEquals(listOf("Rent", "Fuel"), org.expenseCategories.map { it.name })
        compose.onNodeWithContentDescription("Delete Rent").performClick()
        // Deleting removes Rent from the picker and from the backend, leaving Fuel.
        compose.waitUntil(10_000) { !shown("Rent") }
        assertEquals(listOf("Fuel"), org.expenseCategories.map { it.name })
    }

    @Test
    fun theFormsRefuseWhatTheirViewModelsRefuse() {
        var staffForm by mutableStateOf(false)
        compose.setContent {
            OnetapPosTheme { if (staffForm) StaffFormRoute(null, onBack = {}, onSaved = {}) else ExpensesRoute(onBack = {}) }
        }
        compose.waitForText("No expenses yet.")
        compose.onNodeWithContentDescription("Add expense").performClick()
        compose.onNodeWithText("Amount").performTextInput("5000")
        // An amount alone is refused; category and vendor are needed as well.
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Fill in category, vendor, and amount.")

        staffForm = true
        compose.waitForText("New staff member")
        compose.onNodeWithText("First name").performTextInput("Ruth")
        // Save is scrolled into view before each tap, since the staff form's fields can push it
        // off screen.
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitForText("Fill in all fields")
        compose.onNodeWithText("Last name").performTextInput("Akello")
        compose.onNodeWithText("Email").performTextInput("ruth@onetap.test")
        compose.onNodeWithText("Phone").performTextInput("+256700000009")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // With every field filled, the one remaining refusal is the missing role.
        compose.waitForText("Select a role")
        // Neither form reached the backend: no expense was saved, and the user count stays at the
        // seed's six.
        assertEquals(0, org.expenses.size)
        assertEquals(6, org.users.size)
    }
}
