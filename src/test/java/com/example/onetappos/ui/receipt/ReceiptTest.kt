/*
 * Tests the receipt screen's printing and sharing under Robolectric, with a fixed two-line sale
 * rendered through ReceiptRoute. The print test pairs a shadowed Bluetooth printer and reads the
 * bytes the app writes to its socket from the shadow's sink. It then turns the adapter off to
 * check the prompt. The share test draws the window first so the screen has a receipt image to
 * share, then follows the chooser intent to a PNG in the cache directory. Both tests start from
 * showReceipt, which waits for the receipt footer before any click.
 */
package com.example.onetappos.ui.receipt

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.onetappos.testing.SeedUser
import com.example.onetappos.testing.StandInRule
import com.example.onetappos.testing.waitForText
import com.example.onetappos.ui.nav.ReceiptArgs
import com.example.onetappos.ui.nav.ReceiptLineArgs
import com.example.onetappos.ui.nav.encodeToJson
import com.example.onetappos.ui.theme.OnetapPosTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class ReceiptTest {
    @get:Rule val standIn = StandInRule(SeedUser.CASHIER)
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each line's total is quantity times unit price (2 × 1,000 = 2,000 and 1 × 1,500 = 1,500),
     * and these sum to the 3,500 total. Then 5,000 − 3,500 gives the 1,500 change that the printed
     * text must contain.
     */
    private val args = ReceiptArgs(
        "Onetap Demo Traders", "UGX",
        listOf(ReceiptLineArgs("Mineral Water 500ml", 2, 1000, 2000), ReceiptLineArgs("Soda 300ml", 1, 1500, 1500)),
        3500, 5000, 1500, System.currentTimeMillis(),
    )

    private fun showReceipt() {
        // The arguments travel as JSON, as they would through navigation; waiting for the footer
        // text makes sure the receipt has rendered before a test clicks anything.
        compose.setContent { OnetapPosTheme { ReceiptRoute(args.encodeToJson(), onDone = {}) } }
        compose.waitForText("Thank you for your business!")
    }

    @Test
    fun printsTheEscPosReceiptOrAsksToTurnOnBluetooth() {
        // Without the granted BLUETOOTH_CONNECT permission the app cannot list bonded devices, so
        // the printer is made bonded, named and the adapter enabled before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("Counter printer")
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        // The assertions below read from this sink what the app writes to the printer's socket, so
        // it must be taken before printing starts.
        val sink = Shadow.extract<ShadowBluetoothSocket>(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        showReceipt()
        // onNodeWithText matches the whole text by default, so the leading space in the label is
        // needed.
        compose.onNodeWithText(" Print").performClick()
        compose.waitForText("Counter printer")
        compose.onNodeWithText("Counter printer").performClick()
        val printed = ByteArrayOutputStream()
        val feedAndCut = listOf<Byte>(0x1B, 0x64, 3, 0x1D, 0x56, 0)
        // Each poll idles Compose so the app's printing coroutine can run, then drains everything
        // the sink holds; the job counts as finished once the last six bytes equal feedAndCut,
        // within 10 seconds.
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            while (sink.available() > 0) printed.write(sink.read())
            printed.toByteArray().takeLast(6) == feedAndCut
        }
        compose.waitForText("Printed")
        // Decoding as US-ASCII keeps one character per byte. The fixed-width lines below then
        // match exactly, padding and thousands separators included.
        val text = printed.toString(Charsets.US_ASCII.name())
        assertTrue(text.startsWith("\u001B@"))
        listOf(
            "Mineral Water 500ml\n  2 x UGX 1,000        UGX 2,000\n", "Soda 300ml\n  1 x UGX 1,500        UGX 1,500\n",
            "Total                  UGX 3,500", "Change                 UGX 1,500",
        ).forEach { assertTrue(it, it in text) }

        // The printer was already chosen in the first part, so this second Print goes straight to
        // the adapter check and shows the turn-on prompt instead of the device list.
        shadowOf(adapter).setEnabled(false)
        compose.onNodeWithText(" Print").performClick()
        compose.waitForText("Turn on Bluetooth and try again.")
    }

    @Test
    @Config(shadows = [ShadowIconBitmap::class])
    fun sharesAPngThroughTheFileProvider() {
        showReceipt()
        // Robolectric draws the screen (and so records the receipt for sharing) only on request.
        val screen = compose.activity.window.decorView
        compose.runOnUiThread { screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888))) }
        compose.onNodeWithText("Share").performClick()
        var chooser: Intent? = null
        compose.waitUntil(10_000) {
            compose.waitForIdle()
            // nextStartedActivity consumes the recorded intent, so the loop stops on the first
            // activity the Share button starts.
            chooser = shadowOf(app).nextStartedActivity
            chooser != null
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The class-taking getParcelableExtra overload returns null when the extra is missing or
        // of another type, and the !! turns that into a test failure.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "image/png", "${app.packageName}.fileprovider"), listOf(send.action, send.type, uri.authority))
        val png = File(app.cacheDir, uri.path!!).readBytes() // the provider's "receipts" path is cache/receipts/
        // Bytes 1 to 3 of any PNG file are the ASCII letters of its signature, which is enough to
        // tell the shared file is a PNG.
        assertEquals("PNG", String(png, 1, 3))
    }
}
