/*
 * Exposes the splash destination body as a lambda whose AnimatedContentScope receiver and
 * NavBackStackEntry parameter fit a Compose Navigation destination. The content fills the whole
 * screen with the theme's background color and centers a logo stacked above a spinner.
 */
package com.example.onetappos.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry

import com.example.onetappos.R

internal object SplashScreen {
  // Splash/loading destination: centered logo with a small progress spinner.
  internal val content: @Composable AnimatedContentScope.(NavBackStackEntry) ->
      Unit =
    {
      Box(modifier = Modifier.fillMaxSize().background(color =
              MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
             // The Box alignment centers the Column as a whole. Top arrangement only stacks the
             // logo, gap and spinner from the Column's own top edge.
             Column(verticalArrangement = Arrangement.Top, horizontalAlignment =
                     Alignment.CenterHorizontally) {
                // Only the width is fixed, at 180dp. The content description is the text
                // accessibility services read for the logo.
                Image(painter = painterResource(id = R.drawable.logo_onetappos), contentDescription =
                        "OnetapPOS", modifier = Modifier.width(180.dp))
                Spacer(modifier = Modifier.height(32.dp))
                // No progress value is passed, so the spinner runs indeterminately for as long as
                // this screen stays visible.
                CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth =
                        3.dp)
               }
            }
    }
}
