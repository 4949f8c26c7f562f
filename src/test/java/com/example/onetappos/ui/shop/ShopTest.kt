/*
 * Tests the online shop screens: setup, branding, images, link copying, delivery fees, featured
 * products, promo codes, custom domains and input validation. ShopRoute is hosted under a
 * ViewModelStoreOwner keyed by a visit counter. Raising the counter disposes the old owner and
 * clears its view models, so a reopened screen loads fresh data from the backend. All waits go
 * through until, which idles Compose between checks. node finds a text, waits for it and scrolls
 * to it when it sits in a scrolling container; click and type build on it. Backend effects are
 * checked directly on BackendStandIn.org.
 */
package com.example.onetappos.ui.shop

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.test.core.app.ApplicationProvider
import com.example.onetappos.BuildConfig
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.ShopRepository
import com.example.onetappos.data.model.DeliveryFeeMode
import com.example.onetappos.data.model.Money
import com.example.onetappos.data.model.ShopDeliveryFeeDto
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.apiWith
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.theme.OnetapPosTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ShopTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    /**
     * Key of the hosted screen; every increment starts a new visit with new view models.
     */
    private var visit by mutableIntStateOf(0)
    /**
     * Captured from the composition so tests can use the hosting activity's cache directory and
     * its recorded picker results.
     */
    private lateinit var activity: ComponentActivity
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun shop() = BackendStandIn.org.shop

    /** Like a navigation entry: the screen's view models live until the visit ends. */
    private class Visit(app: Application) : ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
        /**
         * Cleared when the visit's composition is disposed, which ends every view model created in
         * it.
         */
        override val viewModelStore = ViewModelStore()
        override val defaultViewModelProviderFactory = ViewModelProvider.NewInstanceFactory()
        /**
         * The Application is stored under APPLICATION_KEY so view model factories that read
         * creation extras can reach it.
         */
        override val defaultViewModelCreationExtras = MutableCreationExtras().apply { set(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY, app) }
    }

    /**
     * An optional tab is clicked right after the content is set, so a test can land on that tab.
     */
    private fun open(tab: String? = null) {
        compose.setContent {
            activity = LocalContext.current as ComponentActivity
            // A new key drops the remembered Visit, and its DisposableEffect then clears the old
            // store.
            key(visit) {
                val owner = remember { Visit(app) }
                DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
                CompositionLocalProvider(LocalViewModelStoreOwner provides owner) { OnetapPosTheme { ShopRoute(onBack = {}) } }
            }
        }
        tab?.let { click(it) }
    }

    /**
     * After the recomposition the screen opens on its first tab again, so the tab is clicked once
     * more.
     */
    private fun reopen(tab: String) {
        visit++
        compose.waitForIdle()
        click(tab)
    }

    /**
     * The shop uses the first location of type STORE; check throws IllegalStateException unless
     * the repository reports success.
     */
    private fun createShop() = runBlocking {
        val store = BackendStandIn.org.locations.first { it.type == "STORE" }
        check(container.shopRepository.createShop("Corner Shop", "corner-shop", store.id) is ApiResult.Success)
    }

    /** The [i]th node showing [text] once it is shown, scrolled into view where it sits in a scrolling column. */
    private fun node(text: String, i: Int = 0): SemanticsNodeInteraction {
        // Waits until at least i + 1 matching nodes exist, so index i is valid.
        until { compose.onAllNodesWithText(text).fetchSemanticsNodes().size > i }
        val n = compose.onAllNodesWithText(text)[i]
        // performScrollTo needs a scrollable ancestor, so the scroll happens only when a matching
        // node has one.
        if (compose.onAllNodes(hasText(text) and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) n.performScrollTo()
        return n
    }
    private fun click(text: String) = node(text).performClick()
    /**
     * The field is found by its label text, and replacement overwrites whatever the field held.
     */
    private fun type(label: String, text: String, i: Int = 0) = node(label, i).performTextReplacement(text)
    private fun pickLocation(name: String) { click("Stock location: Choose"); compose.onNodeWithText(name).performClick() }
    /**
     * Null when the clipboard holds nothing or its first item has no text.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()
    /** Idles the main looper between checks, so the app's coroutines move on while the test waits on the stand-in. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun createEditAndTakeOnline() {
        open()
        compose.waitForText("Set up your online shop")
        // The link name is derived from the shop name, giving "corner-shop" for "Corner Shop" as
        // asserted after creation.
        type("Shop name", "Corner Shop")
        pickLocation("Main Store")
        click("Create shop")
        compose.waitForText("Shop is online")
        assertEquals("corner-shop", shop()!!.slug)
        type("Name", "Corner Shop Kampala")
        type("Description", "Fresh goods daily")
        type("Primary colour", "#112233")
        type("Secondary colour", "#445566")
        type("Accent colour", "#778899")
        click("Save")
        until { shop()!!.name == "Corner Shop Kampala" }
        val s = shop()!!
        assertEquals(listOf("Fresh goods daily", "#112233", "#445566", "#778899"), listOf(s.description, s.primaryColor, s.secondaryColor, s.accentColor))
        // The shop starts offline after creation, so clicking its online switch sets isOnline to
        // true.
        click("Shop is online")
        until { shop()!!.isOnline }
    }

    @Test
    fun uploadLogoAndBanner() {
        createShop()
        open()
        val logo = byteArrayOf(1, 2, 3, 4)
        val banner = byteArrayOf(9, 8, 7)
        for ((button, bytes) in listOf("Choose logo" to logo, "Choose banner" to banner)) {
            // "$bytes" is the array's identity string, so each image gets its own file name.
            val file = File(activity.cacheDir, "$bytes.png").apply { writeBytes(bytes) }
            click(button)
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            // The picker was started for a result, so the chosen file is handed back as a
            // RESULT_OK intent with its file URI.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // After the logo upload one uploaded-file URL shows, and after the banner two.
            until { compose.onAllNodesWithText("/cloudinary/files/", substring = true).fetchSemanticsNodes().size == if (bytes === logo) 1 else 2 }
        }
        click("Save")
        until { shop()!!.logoUrl != null && shop()!!.bannerUrl != null }
        // Stored uploads are keyed by the last path segment of their URL, so the saved bytes can
        // be compared with what was picked.
        assertArrayEquals(logo, BackendStandIn.uploads.getValue(shop()!!.logoUrl!!.substringAfterLast('/')).bytes)
        assertArrayEquals(banner, BackendStandIn.uploads.getValue(shop()!!.bannerUrl!!.substringAfterLast('/')).bytes)
    }

    @Test
    fun copyShopLinkToTheClipboard() {
        createShop()
        open()
        click("Copy link")
        // Any trailing slash on the base URL is trimmed before the slug is added, so exactly one
        // slash separates them.
        until { clip() == BuildConfig.STOREFRONT_BASE_URL.trimEnd('/') + "/corner-shop" }
        runBlocking {
            container.shopRepository.setCustomDomain("localhost")
            container.shopRepository.verifyCustomDomain()
        }
        // The screen has to be reopened to reload the shop, because the domain was set and
        // verified behind it through the repository.
        reopen("Settings")
        click("Copy link")
        until { clip() == "https://localhost" }
    }

    @Test
    fun deliveryFeesByDistrictReadBackAfterReopening() {
        createShop()
        open("Delivery")
        click("By district")
        click("Add district")
        click("Add district")
        // The index picks the first or second of the two district rows, which share their labels.
        type("District", "Kampala", 0)
        type("Fee", "3000", 0)
        type("District", "Entebbe", 1)
        type("Fee", "5000", 1)
        type("Other districts", "8000")
        type("Free delivery from", "100000")
        click("Save")
        until { BackendStandIn.org.deliveryFees.size == 2 }
        val s = shop()!!
        // The fallback fee and free-delivery threshold are stored as Money, along with the chosen
        // mode.
        assertEquals(listOf(DeliveryFeeMode.BY_DISTRICT, Money(8000), Money(100000)), listOf(s.deliveryFeeMode, s.deliveryFallbackFee, s.freeDeliveryThreshold))
        reopen("Delivery")
        // The fields are filled again from what the fresh view models read back.
        compose.waitForText("Kampala")
        listOf("3000", "Entebbe", "5000", "8000", "100000").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun featureTwoProductsInOrder() {
        open("Featured")
        compose.waitForText("Rice 1kg")
        for (name in listOf("Rice 1kg", "Soda 300ml")) {
            // Each product is featured in turn, and the wait for its "Unfeature" button confirms
            // the change took effect before the next one.
            compose.onNodeWithContentDescription("Feature $name").performScrollTo().performClick()
            until { described("Unfeature $name") }
        }
        compose.onNodeWithContentDescription("Move Soda 300ml up").performScrollTo().performClick()
        // The T-shirt ranks first, ahead of both products featured here, and moving Soda up puts
        // it before Rice.
        val order = listOf("Onetap T-shirt", "Soda 300ml", "Rice 1kg")
        until { BackendStandIn.org.products.filter { it.isFeatured }.sortedBy { it.featuredRank }.map { it.name } == order }
        // The screen must show the same order top to bottom, with strictly rising y positions.
        until { order.map { compose.onNodeWithText(it).fetchSemanticsNode().positionInRoot.y }.zipWithNext().all { (a, b) -> a < b } }
    }

    @Test
    fun createEditAndDeleteAPromoCode() {
        open("Promo codes")
        compose.waitForText("No promo codes yet.")
        compose.onNodeWithContentDescription("New promo code").performClick()
        type("Code", "sum10")
        type("Percent off", "10")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("10% off")
        // The code typed as "sum10" is shown uppercased, so the saved row is found by "SUM10".
        compose.onNodeWithText("SUM10").performClick()
        type("Percent off", "15")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("15% off")
        // The value is a Double, compared with a tolerance of zero.
        assertEquals(15.0, BackendStandIn.org.promoCodes.single().value, 0.0)
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.waitForText("No promo codes yet.")
        assertTrue(BackendStandIn.org.promoCodes.isEmpty())
    }

    @Test
    fun setVerifyAndRemoveACustomDomain() {
        createShop()
        open("Domain")
        compose.waitForText("pointing to 127.0.0.1")
        // Each domain is saved, shows Pending, then is verified. The first becomes Active and the
        // second Failed, and the 30-second wait leaves room for the name lookup.
        for ((domain, status) in listOf("localhost" to "Active", "nowhere.invalid" to "Failed")) {
            type("Domain name", domain)
            click("Save")
            compose.waitForText("Status: Pending")
            click("Verify")
            compose.waitForText("Status: $status", 30_000)
        }
        compose.onNodeWithText("nowhere.invalid does not resolve", substring = true).assertExists()
        click("Remove")
        compose.waitForText("Status: None")
        assertNull(shop()!!.customDomain)
    }

    @Test
    fun slugRule() {
        // Letters and digits are lowercased and every run of other characters becomes one hyphen,
        // with hyphens at either end dropped. The non-ASCII letter in "Café" disappears, and "---"
        // becomes empty.
        assertEquals(listOf("my-shop", "hello-world", "abc-123", "caf", ""), listOf("My Shop", "  Hello,  World!! ", "ABC_123", "Café", "---").map { it.toSlug() })
        open()
        compose.waitForText("Set up your online shop")
        type("Shop name", "Corner")
        compose.onNodeWithText("Link name").performTextReplacement("")
        "My Corner!".forEach { compose.onNodeWithText("Link name").performTextInput(it.toString()) }
        // Typing one character at a time keeps a trailing hyphen while editing: after "My Corner!"
        // the field shows "my-corner-".
        compose.onNodeWithText("my-corner-").assertExists()
        pickLocation("Main Store")
        click("Create shop")
        compose.waitForText("Shop is online")
        // On creation the trailing hyphen is dropped, leaving "my-corner".
        assertEquals("my-corner", shop()!!.slug)
    }

    @Test
    fun deliveryFeeValidation() {
        createShop()
        open("Delivery")
        click("By district")
        click("Add district")
        click("Add district")
        type("District", " Kampala ", 0)
        type("Fee", "-5", 0)
        type("Fee", "999", 1)
        click("Save")
        // The negative fee in the first row and the missing district in the second each fail
        // validation, so nothing is saved.
        compose.waitForText("Every delivery fee needs a district and an amount of at least 0")
        assertTrue(BackendStandIn.org.deliveryFees.isEmpty())
        type("Fee", "abc", 0)
        click("Save")
        until { BackendStandIn.org.deliveryFees.isNotEmpty() }
        // Once saved, only the first row is stored, its district trimmed to "Kampala" and "abc"
        // read as a fee of 0; the district-less row is not stored.
        assertEquals(listOf("Kampala" to Money(0)), BackendStandIn.org.deliveryFees.map(ShopDeliveryFeeDto::district).zip(BackendStandIn.org.deliveryFees.map { it.fee }))
    }

    @Test
    fun aLostFeeFetchIsAnErrorAndSavesNoEmptyTable() {
        createShop()
        runBlocking { container.shopRepository.setDeliveryFees(listOf(ShopDeliveryFeeDto(district = "Kampala", fee = Money(3000)))) }
        // The view model is built directly on a repository whose API fails every GET of the
        // delivery-fees path with an IOException, while other requests go through.
        val vm = ShopDeliveryViewModel(ShopRepository(apiWith { chain ->
            if (chain.request().method == "GET" && chain.request().url.encodedPath.endsWith("delivery-fees")) throw IOException("offline")
            chain.proceed(chain.request())
        }))
        // Idles the main looper itself, since no composition drives this view model.
        fun settled(condition: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        settled { vm.state.value !is ShopDeliveryUiState.Loading }
        vm.onModeChange(DeliveryFeeMode.BY_DISTRICT)
        vm.save()
        settled { (vm.state.value as? ShopDeliveryUiState.Content)?.isSaving != true }
        assertTrue(vm.state.value is ShopDeliveryUiState.Error)
        // The failed fetch leaves the earlier fee untouched; the save does not overwrite it with
        // an empty table.
        assertEquals(listOf("Kampala"), BackendStandIn.org.deliveryFees.map(ShopDeliveryFeeDto::district))
    }

    @Test
    fun promoCodeValidation() {
        open("Promo codes")
        compose.waitForText("No promo codes yet.")
        compose.onNodeWithContentDescription("New promo code").performClick()
        type("Percent off", "10")
        compose.onNodeWithText("Save").performClick()
        // A missing code blocks saving with the same message as a non-numeric value.
        compose.onNodeWithText("Enter a code and a value").assertExists()
        type("Code", " sum10 ")
        type("Percent off", "abc")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Enter a code and a value").assertExists()
        type("Percent off", "150")
        compose.onNodeWithText("Save").performClick()
        // A percentage above 100 gets its own message.
        compose.waitForText("a percentage at most 100")
        type("Percent off", "20")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("20% off")
        // Surrounding spaces are trimmed and the code uppercased before it is stored.
        assertEquals("SUM10", BackendStandIn.org.promoCodes.single().code)
    }
}
