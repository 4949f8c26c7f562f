/*
 * getClient opens no scanning screen, and the task that startScan returns is already complete,
 * using nextCode as it stands at that call. The real scanner's task completes only after the user
 * scans or backs out.
 */
package stubs.scanner

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

/**
 * Stand-in for the Google code scanner (play-services-code-scanner), which needs Play services and
 * a camera: a Robolectric shadow of [GmsBarcodeScanning] whose client "reads" [nextCode], or fails
 * with the cancel code 201 when it is null. Tests register it with
 * `@Config(shadows = [ShadowGmsBarcodeScanning::class])`.
 */
@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        /** What the next scan reads; null is a scan the user cancelled. */
        @JvmStatic var nextCode: String? = null

        @JvmStatic @Implementation
        fun getClient(context: Context): GmsBarcodeScanner = object : GmsBarcodeScanner {
            override fun getOptionalFeatures(): Array<Feature> = emptyArray()
            override fun startScan(): Task<Barcode> = nextCode?.let { Tasks.forResult(barcode(it)) }
                ?: Tasks.forException(MlKitException("Scan cancelled", MlKitException.CODE_SCANNER_CANCELLED))
        }

        /** A barcode whose raw value is [code]; every other field is empty. */
        private fun barcode(code: String) = Barcode(
            Proxy.newProxyInstance(BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)) { _, m, _ ->
                when {
                    m.name == "getRawValue" || m.name == "getDisplayValue" -> code
                    m.returnType == Int::class.javaPrimitiveType -> 0
                    else -> null
                }
            } as BarcodeSource,
        )
    }
}
