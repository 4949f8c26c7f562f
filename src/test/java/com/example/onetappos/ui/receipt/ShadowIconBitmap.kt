/*
 * Gives Robolectric's legacy Bitmap shadow the DisplayMetrics-taking createBitmap that Compose
 * needs to draw icons, so tests can render a whole screen.
 */
package com.example.onetappos.ui.receipt

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.util.DisplayMetrics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyBitmap

/**
 * Robolectric's legacy Bitmap shadow with the one overload it lacks, which Compose uses to draw
 * icons; lets a test draw a screen (@Config(shadows = [ShadowIconBitmap::class])).
 */
@Implements(Bitmap::class)
class ShadowIconBitmap : ShadowLegacyBitmap() {
    companion object {
        /**
         * Ignores the DisplayMetrics and forwards size, config, alpha and colour space to the
         * overload the legacy shadow already supports.
         */
        @JvmStatic @Implementation
        fun createBitmap(display: DisplayMetrics?, width: Int, height: Int, config: Bitmap.Config, hasAlpha: Boolean, colorSpace: ColorSpace): Bitmap =
            Bitmap.createBitmap(width, height, config, hasAlpha, colorSpace)
    }
}
