/*
 * Tests settings that other screens depend on: the expenses switch and the receipt printer choice.
 * The first test swaps between SettingsRoute and MoreRoute through one state flag, standing in for
 * navigation in both directions. It checks that the saved flag on the backend organization hides
 * or shows the More menu's Expenses entry. The second test pairs a shadowed Bluetooth printer and
 * watches the session repository until the chosen address is stored.
 */
package com.example.onetappos.ui.settings

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.container
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.more.MoreRoute
import com.example.onetappos.ui.theme.OnetapPosTheme
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createComposeRule()

    @Test
    fun expensesSwitchIsSavedAndTheMoreMenuFollows() {
        // Back from settings shows the More menu, and any navigation from the More menu shows
        // settings again.
        var onSettings by mutableStateOf(true)
        compose.setContent {
            OnetapPosTheme {
                if (onSettings) SettingsRoute(onBack = { onSettings = false }) else MoreRoute(onNavigate = { onSettings = true })
            }
        }
        // Flips the switch next to the "Expenses" label, waits for the backend flag to match and
        // for the saved confirmation, then goes back. Each call toggles, so the test must call it
        // with off first while the flag starts on.
        fun switchExpenses(on: Boolean) {
            compose.waitForText("Sidebar sections")
            // The switch itself has no text, so it is found as the toggleable node whose sibling
            // carries the "Expenses" label.
            compose.onNode(isToggleable() and hasAnySibling(hasText("Expenses"))).performScrollTo().performClick()
            compose.waitUntil(10_000) { BackendStandIn.org.organization.showExpenses == on }
            compose.waitForText("Settings saved")
            compose.onNodeWithContentDescription("Back").performClick()
        }
        switchExpenses(on = false)
        compose.waitForText("Customer Balances")
        // With the flag off, no "Expenses" text is left on the More menu.
        assertTrue(compose.onAllNodesWithText("Expenses").fetchSemanticsNodes().isEmpty())
        // Clicking Settings calls onNavigate, which flips the flag back to the settings screen
        // whatever the target.
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        switchExpenses(on = true)
        compose.waitForText("Expenses")
    }

    @Test
    fun receiptPrinterIsChosenFromPairedDevices() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("PT-210")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        var stored: String? = null
        compose.setContent {
            // Collecting the session in the composition copies its printer address into stored on
            // every recomposition.
            val session by container.sessionRepository.session.collectAsState(null)
            stored = session?.printerAddress
            OnetapPosTheme { SettingsRoute(onBack = {}) }
        }
        compose.waitForText("Select a Bluetooth printer")
        compose.onNodeWithText("Select a Bluetooth printer").performScrollTo().performClick()
        compose.onNodeWithText("PT-210").performClick()
        compose.waitForText("Connected to PT-210")
        // Idling inside the check lets the session flow emit and recompose, so stored picks up the
        // address once it is saved.
        compose.waitUntil(10_000) { compose.waitForIdle(); stored == printer.address }
    }
}
