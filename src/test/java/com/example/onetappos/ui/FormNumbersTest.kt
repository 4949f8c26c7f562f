/*
 * Drives form view models built by their own factories against BackendStandIn, logged in as the
 * owner. Setup goes through the app's repositories, and the view models are fed input as a screen
 * would feed it. Results are read both from view model state and from BackendStandIn.org. The view
 * models resume on the main looper, which Robolectric keeps paused, so until pumps that looper
 * while polling.
 */
package com.example.onetappos.ui

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.model.AdjustmentReason
import com.example.onetappos.data.model.CreateStockMovementRequest
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.VariantBreakdownItem
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.ui.expenses.ExpenseFormViewModel
import com.example.onetappos.ui.products.ProductFormViewModel
import com.example.onetappos.ui.stockmovements.StockMovementFormUiState
import com.example.onetappos.ui.stockmovements.StockMovementFormViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/** The forms' view models, made by their own factories, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class FormNumbersTest {
    @get:Rule val standIn = StandInRule()

    private val org get() = BackendStandIn.org
    /**
     * The factories get the Application under APPLICATION_KEY, as a ViewModelProvider would supply
     * it.
     */
    private val extras = MutableCreationExtras().apply {
        set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, ApplicationProvider.getApplicationContext())
    }
    private fun <T : ViewModel> make(factory: ViewModelProvider.Factory, type: Class<T>) = factory.create(type, extras)

    /** Runs the main looper, where the view models resume, until [condition] holds. */
    private fun until(condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 seconds. idle() runs whatever is queued on the main
        // looper, so work the view models launched there makes progress between checks.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun fractionalQuantitiesReloadSaveAndShowAsTheyAre() {
        runBlocking {
            val moves = container.stockMovementsRepository
            // Small T-shirts at Main Store go from 6 to 6.5; rice at Van 1 from 5 to 4.7.
            check(moves.create(CreateStockMovementRequest(MovementType.PRODUCTION, "p-tshirt", 0.5, toLocationId = "loc-store", variantBreakdown = listOf(VariantBreakdownItem("v-tshirt-s", 0.5)))) is ApiResult.Success)
            check(moves.create(CreateStockMovementRequest(MovementType.ADJUSTMENT, "p-rice", 0.3, fromLocationId = "loc-van", reason = AdjustmentReason.DAMAGED)) is ApiResult.Success)
        }
        // minStock is set to 2.7 before the product reaches the form as JSON, so the form must
        // show the fractional minimum as it is.
        val stored = (runBlocking { container.productsRepository.getProduct("p-tshirt") } as ApiResult.Success).data.copy(minStock = 2.7)
        val form = make(ProductFormViewModel.factory(Json.encodeToString(ProductDto.serializer(), stored)), ProductFormViewModel::class.java)
        assertEquals("2.7", form.state.value.minStockText)
        // The variant extras load after construction. Their allocations include the 0.5 production
        // above, so Small at loc-store reads 6.5.
        until { form.state.value.extras?.isLoading == false }
        val small = form.state.value.extras!!.variantRows.single { it.name == "Small" }
        assertEquals("6.5", small.allocationText["loc-store"])
        assertTrue(form.state.value.extras!!.canSaveVariants)
        // Saving the variants unchanged must write 6.5 back, not a rounded whole number.
        form.saveVariants()
        form.submit()
        // Both saves finish asynchronously, so the wait covers the product's minStock and the end
        // of the variant save.
        until { org.products.single { it.id == "p-tshirt" }.minStock == 2.7 && form.state.value.extras?.isSavingVariants == false }
        assertEquals(6.5, org.variants.getValue("p-tshirt").single { it.name == "Small" }.allocations.single { it.stockLocationId == "loc-store" }.quantity, 0.0)

        val movement = make(StockMovementFormViewModel.Factory, StockMovementFormViewModel::class.java)
        until { movement.state.value is StockMovementFormUiState.Content }
        // The adjustment takes stock out of loc-van, where rice is now 4.7 after the 0.3 damage
        // above. The wait lets the stock at that location load before the check.
        movement.onTypeChange(MovementType.ADJUSTMENT)
        movement.onReasonChange(AdjustmentReason.DAMAGED)
        movement.onFromLocationSelected("loc-van")
        until { (movement.state.value as StockMovementFormUiState.Content).stockAtFromLocation.isNotEmpty() }
        val key = (movement.state.value as StockMovementFormUiState.Content).items.single().key
        movement.onProductSelected(key, "p-rice")
        // Asking for 5 against 4.7 on hand is refused at once on submit, and the message shows the
        // fractional stock as is.
        movement.onQuantityChange(key, "5")
        movement.submit()
        assertEquals("Only 4.7 available.", (movement.state.value as StockMovementFormUiState.Content).items.single().errorMessage)
    }

    @Test
    fun moneyInputsKeepWholeShillingsBeforeTheDecimalPoint() {
        val product = make(ProductFormViewModel.factory(null), ProductFormViewModel::class.java)
        product.onNameChange("Mango juice")
        // The text 1,500.50 loses its comma and its fraction. The product and the expense are both
        // expected to store 1500, and the reserve selling price follows the selling price.
        product.onSellingPriceChange("1,500.50")
        product.onMinStockChange("3")
        product.submit()
        val expense = make(ExpenseFormViewModel.factory(null), ExpenseFormViewModel::class.java)
        // The expense form needs an existing category and a vendor; the first seeded user serves
        // as the vendor.
        val fuel = runBlocking { container.expensesRepository.createCategory("Fuel", org.organization.id) } as ApiResult.Success
        expense.onCategorySelected(fuel.data)
        expense.onVendorSelected(org.users.first())
        expense.onAmountChange("1,500.50")
        expense.submit()
        // Both submits are asynchronous, so the test waits until BackendStandIn has both records
        // before reading them.
        until { org.products.any { it.name == "Mango juice" } && org.expenses.isNotEmpty() }
        val juice = org.products.single { it.name == "Mango juice" }
        assertEquals(listOf(Money(1500), Money(1500)), listOf(juice.sellingPrice, juice.reserveSellingPrice))
        assertEquals(Money(1500), org.expenses.last().amount)
    }
}
