/*
 * Shows the stock locations as a list with loading, error and empty states, plus a floating button
 * that opens an add dialog. StockLocationsRoute collects the view model's state, holds the dialog
 * and navigation flags, and passes stable callbacks to the stateless StockLocationsScreen. Tapping
 * a card encodes the location to JSON and hands it, with its id and name, to the navigation
 * callback. Saving a new location, or coming back after opening one, calls the view model's retry
 * to reload the list.
 */
package com.example.onetappos.ui.stocklocations

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.ui.common.fabListContentPadding
import kotlinx.serialization.json.Json

/**
 * ignoreUnknownKeys only changes decoding, so it has no effect on the encoding done in the click
 * handler below.
 */
private val locationJson = Json { ignoreUnknownKeys = true }

@Composable
fun StockLocationsRoute(
    onBack: () -> Unit,
    onViewItems: (locationId: String, locationName: String, locationJson: String) -> Unit,
    viewModel: StockLocationsViewModel = viewModel(factory = StockLocationsViewModel.Factory),
) {
    // Collection pauses while the lifecycle is below STARTED, so the list is not updated in the
    // background.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // Plain remember, unlike openedLocation below, so an open dialog is not restored after the
    // screen state is saved and recreated.
    var showAddDialog by remember { mutableStateOf(false) }
    // A location may be renamed on its detail screen, so coming back from one reloads the list.
    var openedLocation by rememberSaveable { mutableStateOf(false) }
    // The effect runs each time the route enters composition. On the first visit the flag is false
    // and nothing reloads. On return from a detail screen the saved flag is true, so retry runs.
    // The flag is never set back to false, so every later return reloads as well.
    LaunchedEffect(Unit) { if (openedLocation) viewModel.retry() }

    // Remembering the method reference keyed on the view model hands the same lambda instance to
    // the screen on each recomposition.
    val onRetry = remember(viewModel) { viewModel::retry }
    val onAdd = remember { { showAddDialog = true } }
    // The flag is set before navigating, so it has already been saved when this route leaves
    // composition and is read again on return.
    val onItemClick = remember(onViewItems) {
        { location: StockLocationDto ->
            openedLocation = true
            // For a location with id "a1" and name "Back room", this passes "a1", "Back room" and
            // the whole location encoded as JSON.
            onViewItems(
                location.id,
                location.name,
                locationJson.encodeToString(StockLocationDto.serializer(), location),
            )
        }
    }

    StockLocationsScreen(
        state = uiState,
        onBack = onBack,
        onRetry = onRetry,
        onAdd = onAdd,
        onViewItems = onItemClick,
    )

    // The dialog exists in composition only while the flag is true, and it is given no existing
    // location.
    if (showAddDialog) {
        val onDismiss = remember { { showAddDialog = false } }
        // Reload the list once a new location has been saved.
        val onSaved = remember(viewModel) { { showAddDialog = false; viewModel.retry() } }
        StockLocationFormDialog(
            existing = null,
            onDismiss = onDismiss,
            onSaved = onSaved,
        )
    }
}

/**
 * The opt-in is required because TopAppBar is marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockLocationsScreen(
    state: StockLocationsUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onAdd: () -> Unit,
    onViewItems: (StockLocationDto) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Stock Locations") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAdd) {
                Icon(Icons.Default.Add, contentDescription = "Add stock location")
            }
        },
    ) { inner ->
        when (state) {
            is StockLocationsUiState.Loading -> {
                // Each branch applies the scaffold's inner padding so its content sits below the
                // top bar.
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is StockLocationsUiState.Error -> {
                // The inner padding is applied first, and the extra 24dp then insets the message
                // and button further.
                Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(state.message, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = onRetry) { Text("Retry") }
                    }
                }
            }
            is StockLocationsUiState.Content -> {
                // An empty list shows a message instead of a blank LazyColumn.
                if (state.locations.isEmpty()) {
                    Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                        Text("No stock locations yet.", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(inner),
                        contentPadding = fabListContentPadding,
                    ) {
                        // Keying by id keeps each item's state with its location when the list
                        // reloads or reorders. The lazy list requires these keys to be unique.
                        items(
                            state.locations,
                            key = { it.id },
                        ) { location ->
                            Card(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clickable(onClick = ViewLocationAction(onViewItems, location)),
                            ) {
                                LocationCardContent(location).Content()
                            }
                        }
                    }
                }
            }
        }
    }
}
