/*
 * Exercises the products screens under Robolectric: the list with search and filters, stock entry,
 * product detail, and the create and edit form with its category, unit and vendor pickers,
 * variants and media. It also checks the barcode screen. show() mounts these screens in a NavHost
 * whose routes pass data through test fields: formJson for the form, the barcode pair for the
 * barcode screen, and the form's view model captured in form. Helpers wait for nodes with until so
 * app coroutines can run, scroll them into view when they are inside a scrollable, then act. Each
 * test ends by checking the organization data in BackendStandIn.org.
 */
package com.example.onetappos.ui.products

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.onetappos.data.model.CreateProductRequest
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.MediaType
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.theme.OnetapPosTheme
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ProductsTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    /**
     * Captured on every composition of show(); answerPicker uses it for the cache folder and the
     * pending picker intent, and the barcode test draws its window.
     */
    private lateinit var activity: ComponentActivity
    /**
     * JSON of the product being edited, or null for a new product; the list and detail callbacks
     * set it just before navigating to the form.
     */
    private var formJson: String? = null
    /**
     * Reassigned whenever the form route composes, so tests read the state of the view model
     * currently on screen.
     */
    private lateinit var form: ProductFormViewModel
    /**
     * Product id and name handed from the detail screen to the barcode route.
     */
    private var barcode = "" to ""
    private fun org() = BackendStandIn.org
    /**
     * Null when no product, or more than one, has that name.
     */
    private fun product(name: String) = org().products.singleOrNull { it.name == name }

    /** The products screens joined as AppNavHost joins them. */
    private fun show() = compose.setContent {
        activity = LocalContext.current as ComponentActivity
        OnetapPosTheme {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "list") {
                composable("list") {
                    // Clearing formJson first makes Add product open an empty form even after an
                    // edit.
                    ProductsRoute(onAddProduct = { formJson = null; nav.navigate("form") }, onOpenProduct = { nav.navigate("detail/$it") })
                }
                composable("detail/{id}") { entry ->
                    ProductDetailRoute(
                        productId = entry.arguments!!.getString("id")!!,
                        onBack = { nav.popBackStack() },
                        onEdit = { formJson = it; nav.navigate("form") },
                        onOpenBarcode = { id, name -> barcode = id to name; nav.navigate("barcode") },
                    )
                }
                composable("form") {
                    // Passes formJson to the view model factory, so the form's view model is built
                    // for the product being edited or for a new one.
                    val viewModel: ProductFormViewModel = viewModel(factory = ProductFormViewModel.factory(formJson))
                    form = viewModel
                    ProductFormRoute(formJson, onBack = { nav.popBackStack() }, onSaved = { nav.popBackStack() }, viewModel)
                }
                composable("barcode") { BarcodeScreen(barcode.first, barcode.second, onBack = { nav.popBackStack() }) }
            }
        }
    }

    /** Idles the main looper between checks, so the app's coroutines move on while the test waits on the stand-in. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
    /**
     * Matches substrings, so shown("Soda") is true for "Soda 300ml".
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits until at least i + 1 nodes carry the exact text and returns the i-th. It scrolls first
     * only when some node with that text has a scrollable ancestor, since performScrollTo fails
     * outside a scroll container.
     */
    private fun node(text: String, i: Int = 0): SemanticsNodeInteraction {
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > i }
        val n = compose.onAllNodesWithText(text)[i]
        if (compose.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) n.performScrollTo()
        return n
    }
    private fun click(text: String, i: Int = 0) = node(text, i).performClick()
    private fun clickDescribed(description: String) {
        until { described(description) }
        // The scroll is tried and its failure ignored, because the described node may not sit in a
        // scrollable container.
        compose.onNodeWithContentDescription(description).apply { runCatching { performScrollTo() } }.performClick()
    }
    /**
     * Always takes the first toggleable node on screen.
     */
    private fun clickSwitch() = compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
    private fun described(description: String) = compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty()
    /**
     * Replaces the whole field text, so typing "" clears it.
     */
    private fun type(label: String, text: String, i: Int = 0) = node(label, i).performTextReplacement(text)

    /** Answers the media picker the app just opened with a file of [bytes]. */
    private fun answerPicker(name: String, bytes: ByteArray) {
        // Idles first so the picker launch has been recorded before it is read.
        compose.waitForIdle()
        val file = File(activity.cacheDir, name).apply { writeBytes(bytes) }
        // Takes the intent the app last started for a result and answers it with RESULT_OK and the
        // file's URI, as a picker would.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    private fun openForm(productName: String) {
        show()
        // Searches by the first word of the name so the product is in the list before it is
        // tapped.
        type("Search products", productName.substringBefore(' '))
        click(productName)
        clickDescribed("Edit product")
        compose.waitForText("Edit product")
    }

    @Test
    fun findBySearchAndFilter() {
        runBlocking {
            // Chalk is created with no stock and a threshold of 3, which makes it the one
            // low-stock product.
            container.productsRepository.createProduct(CreateProductRequest("Chalk", sellingPrice = Money(100), reserveSellingPrice = Money(100), minStock = 3.0, organizationId = "org-1"))
        }
        show()
        // Search ignores case: SODA finds Soda 300ml and hides Mineral Water.
        type("Search products", "SODA")
        until { !shown("Mineral Water") }
        assertTrue(shown("Soda 300ml"))
        type("Search products", "")
        // The Food chip shows Rice and hides the drinks.
        click("Food")
        until { !shown("Soda 300ml") }
        assertTrue(shown("Rice 1kg"))
        // All clears the category filter before the low-stock filter is tried.
        click("All")
        // Chalk has none in stock, at or below its threshold of 3.
        click("Low stock (1)")
        until { !shown("Rice 1kg") }
        assertTrue(shown("Chalk"))
    }

    @Test
    fun addStockFromTheList() {
        show()
        type("Search products", "Rice")
        until { !shown("Soda") }
        click("Add stock")
        // Adds 7 rice at Main Store; 47 is the store count after they are booked.
        type("Quantity", "7")
        type("Note (optional)", "Harvest")
        click("Save stock")
        compose.waitForText("Stock added")
        assertEquals(47.0, org().stockOf("loc-store", "p-rice"), 0.0)

        // With variants the quantity is split by variant.
        type("Search products", "T-shirt")
        click("Add stock")
        // Each variant has its own quantity field, labelled by variant name; the total line sums
        // them, 2 + 1 = 3.
        type("Quantity of Small", "2")
        type("Quantity of Large", "1")
        node("Total: 3")
        click("Save stock")
        // Main Store's T-shirt count reaches 21 once the 3 are booked.
        until { org().stockOf("loc-store", "p-tshirt") == 21.0 }
        val store = org().variants.getValue("p-tshirt").associate { v -> v.name to v.allocations.single { it.stockLocationId == "loc-store" }.quantity }
        // The 3 are spread as typed: Small rises by 2 to 8, Large by 1 from 4 to 5, and Medium
        // stays at 8.
        assertEquals(mapOf("Small" to 8.0, "Medium" to 8.0, "Large" to 5.0), store)
    }

    @Test
    fun openDetailAndDeleteAfterConfirming() {
        show()
        click("Mineral Water 500ml")
        compose.waitForText("Vendor: Kampala Wholesale Ltd")
        assertTrue(shown("Category: Drinks"))
        clickDescribed("Delete product")
        // Cancel closes the confirmation and keeps the product.
        click("Cancel")
        assertTrue(product("Mineral Water 500ml") != null)
        clickDescribed("Delete product")
        click("Delete")
        // Deleting returns to the list, where the product is gone and the others still show.
        until { product("Mineral Water 500ml") == null && shown("Soda 300ml") && !shown("Mineral Water") }
    }

    @Test
    fun createWithPickersAndImage() {
        show()
        clickDescribed("Add product")
        type("Name *", "Chapati")
        type("Selling price (whole shillings) *", "700")
        type("Low-stock threshold *", "10")
        // The category picker creates a category inline; its Delete button appearing shows it was
        // added.
        click("Category: None")
        type("New category", "Snacks")
        clickDescribed("Add")
        until { described("Delete Snacks") }
        click("Snacks")
        clickSwitch()
        click("Unit: None")
        type("New unit name", "Dozen")
        // A unit takes a name and a value, and the value is shown back as a decimal (12 becomes
        // 12.0).
        type("Value", "12")
        clickDescribed("Add unit")
        compose.waitForText("Value: 12.0")
        // Index 1 of the Select buttons is the new Dozen unit.
        click("Select", 1) // Crate of 24, Dozen, Kilogram, Piece
        click("Vendor: None")
        type("Vendor Name *", "Jinja Bakery")
        // The + button saves the typed vendor.
        click("+")
        until { described("Delete Jinja Bakery") }
        click("Jinja Bakery")
        val image = byteArrayOf(1, 2, 3)
        click("Choose image")
        // The picked bytes are uploaded and the field then shows the URL they were stored under.
        answerPicker("chapati.png", image)
        compose.waitForText("Image: http")
        type("Starting stock", "30")
        click("Save")

        // Saving creates the product and books the 30 starting units at loc-store; waiting on that
        // stock covers both.
        until { product("Chapati")?.let { org().stockOf("loc-store", it.id) } == 30.0 }
        val chapati = product("Chapati")!!
        assertEquals(org().categories.single { it.name == "Snacks" }.id, chapati.categoryId)
        assertEquals(org().units.single { it.name == "Dozen" }.id, chapati.unitMeasureId)
        assertEquals(org().users.single { it.vendorName == "Jinja Bakery" }.id, chapati.vendorId)
        // Uploads are keyed by the last path segment of the image URL, and the stored bytes match
        // the picked file.
        assertTrue(BackendStandIn.uploads.getValue(chapati.imgUrl!!.substringAfterLast('/')).bytes.contentEquals(image))
    }

    @Test
    fun editPriceAndName() {
        openForm("Rice 1kg")
        compose.waitForText("Category: Food")
        type("Name *", "Brown Rice 1kg")
        type("Selling price (whole shillings) *", "6000")
        click("Save")
        // Back on the detail, which shows the saved product.
        compose.waitForText("Price: UGX 6,000")
        val rice = org().products.single { it.id == "p-rice" }
        assertEquals("Brown Rice 1kg", rice.name)
        assertEquals(Money(6000), rice.sellingPrice)
        // Fields left alone, such as the category, keep their values.
        assertEquals("cat-food", rice.categoryId)
    }

    @Test
    fun editVariantsWithAllocations() {
        openForm("Onetap T-shirt")
        // The new variant becomes the fourth row, index 3.
        click("Add variant")
        type("Variant name", "XL", 3)
        // Gives XL 1 at Main Store, then sets Large's Main Store allocation (row 2) to 3.
        type("At Main Store", "1", 3)
        type("At Main Store", "3", 2)
        click("Save variants")
        until { org().variants.getValue("p-tshirt").size == 4 }
        val byName = org().variants.getValue("p-tshirt").associateBy { it.name }
        // Existing variants keep their ids; only XL is new.
        assertEquals("v-tshirt-s", byName.getValue("Small").id)
        assertEquals(3.0, byName.getValue("Large").allocations.single { it.stockLocationId == "loc-store" }.quantity, 0.0)
        assertEquals(listOf("loc-store" to 1.0), byName.getValue("XL").allocations.map { it.stockLocationId to it.quantity })
    }

    @Test
    fun variantNamesAndAllocationsMustHoldBeforeSaving() {
        openForm("Onetap T-shirt")
        val namesHint = "Variant names must be filled in and different."
        val allocationsHint = "Allocations must add up to each location's stock."
        // A name that differs from Medium only by a leading space and case is refused as a
        // duplicate, and saving is disabled.
        type("Variant name", " medium", 0)
        node(namesHint)
        node("Save variants").assertIsNotEnabled()
        // A blank name is refused the same way.
        type("Variant name", " ", 0)
        node(namesHint)
        type("Variant name", "Tiny", 0)
        until { !shown(namesHint) }
        node("Save variants").assertIsEnabled()
        // Van 1 holds 5: the small ones there drop from 2 to 1.
        type("At Van 1", "1", 0)
        node(allocationsHint)
        node("Save variants").assertIsNotEnabled()
        type("At Van 1", "4", 1)
        until { !shown(allocationsHint) }
        node("Save variants").assertIsEnabled()
        // Nothing was saved: the variants are still the original three.
        assertEquals(listOf("Small", "Medium", "Large"), org().variants.getValue("p-tshirt").map { it.name })
    }

    @Test
    fun editMediaListAndSaveIt() {
        openForm("Soda 300ml")
        val photo = byteArrayOf(9, 8, 7)
        val video = byteArrayOf(4, 5, 6, 7)
        click("Add photo")
        answerPicker("soda.png", photo)
        compose.waitForText("image: http")
        click("Add video")
        answerPicker("soda.mp4", video)
        compose.waitForText("video: http")
        // Moves the video, added second, to the front.
        clickDescribed("Move media 2 up")
        click("Save media")
        // The app has the reply once it is no longer saving.
        until { org().media["p-soda"]?.size == 2 && form.state.value.extras?.isSavingMedia == false }
        val saved = org().media.getValue("p-soda")
        // Positions follow the list order, starting at 0.
        assertEquals(listOf(MediaType.VIDEO to 0, MediaType.IMAGE to 1), saved.map { it.type to it.position })
        // The video upload keeps a video content type and the exact bytes.
        val uploadedVideo = BackendStandIn.uploads.getValue(saved[0].url.substringAfterLast('/'))
        assertTrue(uploadedVideo.contentType.startsWith("video") && uploadedVideo.bytes.contentEquals(video))

        // Removing the first item, now the video, and saving leaves only the photo.
        clickDescribed("Remove media 1")
        click("Save media")
        until { org().media["p-soda"]?.map { it.type } == listOf(MediaType.IMAGE) }
    }

    @Test
    fun manageCategoriesUnitsAndVendorsInPickers() {
        show()
        clickDescribed("Add product")
        click("Category: None")
        // Deleting a category in the picker removes it from the organization.
        clickDescribed("Delete Clothing")
        until { !shown("Clothing") }
        click("Food")
        compose.waitForText("Category: Food")
        clickSwitch()
        click("Unit: None")
        clickDescribed("Delete Kilogram")
        until { !shown("Kilogram") }
        // With Kilogram gone, index 1 is Piece.
        click("Select", 1) // Crate of 24, Piece
        compose.waitForText("Unit: Piece")
        click("Vendor: None")
        type("Vendor Name *", "Jinja Bakery")
        click("+")
        until { described("Delete Jinja Bakery") }
        // Deleting the existing vendor leaves the new one as the only user with the vendor role.
        clickDescribed("Delete Kampala Wholesale Ltd")
        until { !shown("Kampala Wholesale") }
        click("Jinja Bakery")
        compose.waitForText("Vendor: Jinja Bakery")
        assertFalse(org().categories.any { it.name == "Clothing" } || org().units.any { it.name == "Kilogram" })
        assertEquals(listOf("Jinja Bakery"), org().users.filter { it.role == "vendor" }.map { it.vendorName })
    }

    @Test
    fun requiredFieldsAndBlankReservePrice() {
        show()
        clickDescribed("Add product")
        val message = "Enter a name, selling price, and low-stock threshold"
        // Saving with every required field blank shows the message, and it stays until all three
        // are filled.
        click("Save")
        node(message)
        type("Name *", "Mandazi")
        type("Selling price (whole shillings) *", "500")
        click("Save")
        node(message)
        type("Low-stock threshold *", "4")
        click("Save")
        until { product("Mandazi") != null }
        // A blank reserve price is saved as the selling price, 500.
        assertEquals(Money(500), product("Mandazi")!!.reserveSellingPrice)
        assertEquals(4.0, product("Mandazi")!!.minStock)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun barcodeDecodesToTheProductId() {
        show()
        click("Onetap T-shirt")
        clickDescribed("Barcode")
        compose.waitForText("p-tshirt")
        compose.onNodeWithContentDescription("Barcode of Onetap T-shirt")
        val root = activity.window.decorView
        // Draws the whole window into a bitmap; its pixels then go to ZXing, where TRY_HARDER
        // makes it search more of the image.
        val image = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
        val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))), mapOf(DecodeHintType.TRY_HARDER to true))
        // The barcode encodes the product id, not its name.
        assertEquals("p-tshirt", result.text)
    }
}
