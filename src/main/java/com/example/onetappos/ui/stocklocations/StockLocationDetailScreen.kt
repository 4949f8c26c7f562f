/*
 * Shows the stock held at one location, loaded by a view model created for locationId, and hosts
 * the dialog that edits that location. The screen switches on Loading, Error and Content. Content
 * shows either an empty-state message or one card per stock row, with the product name, its
 * selling price formatted in the state's currency, and the quantity held. The edit dialog opens
 * from local showEdit state and gets the location JSON from the navigation arguments unchanged.
 */
package com.example.onetappos.ui.stocklocations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.ui.common.format

/**
 * One location's stock per product. Edit opens the location form with [locationJson]; after a save
 * the screen goes back, since its title and JSON come from the navigation arguments.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockLocationDetailRoute(
    locationId: String,
    locationName: String,
    locationJson: String,
    onBack: () -> Unit,
    viewModel: StockLocationDetailViewModel = viewModel(factory = StockLocationDetailViewModel.factory(locationId)),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Plain remember, so an open edit dialog closes if the activity is recreated.
    var showEdit by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(locationName) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(onClick = { showEdit = true }) { Icon(Icons.Default.Edit, contentDescription = "Edit stock location") }
                },
            )
        },
    ) { inner ->
        when (val s = state) {
            is StockLocationDetailUiState.Loading -> {
                // A centred spinner fills the body while loading, and the edit action stays
                // available.
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is StockLocationDetailUiState.Error -> {
                Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The text comes from the view model's Error state as given.
                        Text(s.message, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(16.dp))
                        // Retry calls viewModel.retry directly rather than going through a
                        // callback.
                        Button(onClick = viewModel::retry) { Text("Retry") }
                    }
                }
            }
            is StockLocationDetailUiState.Content -> {
                // An empty list gets its own centred message instead of an empty LazyColumn.
                if (s.stocks.isEmpty()) {
                    Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                        Text("No stock at this location.", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(inner),
                        contentPadding = PaddingValues(vertical = 8.dp),
                    ) {
                        // Keyed by stock id, which must be unique in the list, since LazyColumn
                        // throws on duplicate keys.
                        items(s.stocks, key = { it.id }) { stock ->
                            // The view model keeps only rows with a product.
                            val product = stock.product!!
                            Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(16.dp)) {
                                    Column(Modifier.weight(1f)) {
                                        Text(product.name, style = MaterialTheme.typography.titleMedium)
                                        // The unit price uses the shared format extension with the
                                        // currency held in the state.
                                        Text(
                                            "${product.sellingPrice.format(s.currency)} each",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    }
                                    // The quantity's text loses a trailing .0, so a value such as
                                    // 12.0 shows as 12, while 2.5 is unchanged.
                                    Text(stock.quantity.toString().removeSuffix(".0"), style = MaterialTheme.typography.titleMedium)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showEdit) {
        // showEdit is cleared before onBack, so the dialog is not left open as the screen leaves.
        // Dismissing only clears the flag.
        StockLocationFormDialog(
            existing = locationJson,
            onDismiss = { showEdit = false },
            onSaved = { showEdit = false; onBack() },
        )
    }
}
