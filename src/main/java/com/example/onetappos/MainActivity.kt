/*
 * Entry activity: turns on edge-to-edge drawing, then hands the whole window to the OnetapPosApp
 * composable as its content.
 */
package com.example.onetappos

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { OnetapPosApp() }
    }
}
