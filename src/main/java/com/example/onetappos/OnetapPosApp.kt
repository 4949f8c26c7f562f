package com.example.onetappos

import androidx.compose.runtime.Composable
import com.example.onetappos.ui.nav.AppNavHost
import com.example.onetappos.ui.theme.OnetapPosTheme

/** The app's root content: the theme around the navigation host. */
@Composable
fun OnetapPosApp() {
    OnetapPosTheme {
        AppNavHost()
    }
}
