package com.example.onetappos.ui.products

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/** The product's Code 128 barcode, encoding its id, with its name. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarcodeScreen(productId: String, productName: String, onBack: () -> Unit) {
    // Ids that Code 128 cannot encode (empty, too long, non-ASCII) give no bitmap.
    val bitmap = remember(productId) { runCatching { generateCode128Bitmap(productId).asImageBitmap() }.getOrNull() }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Barcode") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(productName, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            if (bitmap != null) {
                Image(bitmap, contentDescription = "Barcode of $productName", modifier = Modifier.fillMaxWidth())
            } else {
                Text("This product's barcode cannot be drawn.", color = MaterialTheme.colorScheme.error)
            }
            Text(productId, style = MaterialTheme.typography.bodySmall)
        }
    }
}
