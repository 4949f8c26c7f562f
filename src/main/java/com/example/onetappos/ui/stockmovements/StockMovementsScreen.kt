package com.example.onetappos.ui.stockmovements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.data.model.StockMovementDto
import com.example.onetappos.ui.common.fabListContentPadding
import com.example.onetappos.ui.common.formatDateTime

/** The stock movements, newest first, filtered by type. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockMovementsRoute(
    onBack: () -> Unit,
    onAddMovement: () -> Unit,
    viewModel: StockMovementsViewModel = viewModel(factory = StockMovementsViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The view model loads only when created, so coming back from the form reloads the list.
    var openedForm by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) { if (openedForm) viewModel.retry() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Stock Movements") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { openedForm = true; onAddMovement() }) {
                Icon(Icons.Default.Add, contentDescription = "Add stock movement")
            }
        },
    ) { inner ->
        when (val s = state) {
            is StockMovementsUiState.Loading -> {
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is StockMovementsUiState.Error -> {
                Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s.message, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(16.dp))
                        Button(onClick = viewModel::retry) { Text("Retry") }
                    }
                }
            }
            is StockMovementsUiState.Content -> Column(Modifier.fillMaxSize().padding(inner)) {
                FlowRow(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FilterChip(selected = s.selectedType == null, onClick = { viewModel.onTypeSelected(null) }, label = { Text("All") })
                    MovementType.entries.forEach { type ->
                        FilterChip(selected = s.selectedType == type, onClick = { viewModel.onTypeSelected(type) }, label = { Text(type.name) })
                    }
                }
                if (s.filtered.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No stock movements yet.", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = fabListContentPadding) {
                        items(s.filtered, key = { it.id }) { MovementCard(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun MovementCard(movement: StockMovementDto) {
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant
    Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(movement.type.name, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
                movement.createdAt?.let { Text(formatDateTime(it.millis), style = MaterialTheme.typography.bodySmall, color = secondary) }
            }
            val variant = movement.variantName?.let { " ($it)" }.orEmpty()
            Text(
                "${movement.product?.name ?: movement.productId}$variant × ${movement.quantity.toString().removeSuffix(".0")}",
                style = MaterialTheme.typography.titleMedium,
            )
            val from = movement.fromLocation?.name ?: movement.fromLocationId
            val to = movement.toLocation?.name ?: movement.toLocationId
            if (from != null || to != null) {
                Text(
                    listOfNotNull(from?.let { "From $it" }, to?.let { "To $it" }).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = secondary,
                )
            }
            movement.reason?.let { Text("Reason: ${it.name}", style = MaterialTheme.typography.bodySmall, color = secondary) }
            movement.description?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = secondary) }
        }
    }
}
