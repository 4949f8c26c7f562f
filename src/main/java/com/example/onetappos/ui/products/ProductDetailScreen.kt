package com.example.onetappos.ui.products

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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.ui.common.DeleteIconButton
import com.example.onetappos.ui.common.format
import kotlinx.serialization.json.Json

@Composable
fun ProductDetailRoute(
    productId: String,
    onBack: () -> Unit,
    onEdit: (existingProductJson: String) -> Unit,
    onOpenBarcode: (productId: String, productName: String) -> Unit,
    viewModel: ProductDetailViewModel = viewModel(factory = ProductDetailViewModel.factory(productId)),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The product may be edited on the form opened from here, so coming back reloads it.
    var edited by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (edited) viewModel.retry()
        viewModel.events.collect { event ->
            when (event) {
                ProductDetailEvent.ProductDeleted -> onBack()
            }
        }
    }
    ProductDetailScreen(
        state = state,
        onBack = onBack,
        onEdit = { product -> edited = true; onEdit(Json.encodeToString(ProductDto.serializer(), product)) },
        onOpenBarcode = onOpenBarcode,
        viewModel = viewModel,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailScreen(
    state: ProductDetailUiState,
    onBack: () -> Unit,
    onEdit: (ProductDto) -> Unit,
    onOpenBarcode: (productId: String, productName: String) -> Unit,
    viewModel: ProductDetailViewModel,
) {
    val content = state as? ProductDetailUiState.Content
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(content?.product?.name ?: "Product") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    if (content != null) {
                        IconButton(onClick = { onOpenBarcode(content.product.id, content.product.name) }) {
                            Icon(Icons.Default.QrCode, contentDescription = "Barcode")
                        }
                        IconButton(onClick = { onEdit(content.product) }) { Icon(Icons.Default.Edit, contentDescription = "Edit product") }
                        DeleteIconButton(onClick = viewModel::onShowDeleteConfirm, contentDescription = "Delete product")
                    }
                },
            )
        },
    ) { inner ->
        when (state) {
            is ProductDetailUiState.Loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is ProductDetailUiState.Error -> Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = viewModel::retry) { Text("Retry") }
                }
            }
            is ProductDetailUiState.Content -> LazyColumn(Modifier.fillMaxSize().padding(inner).padding(horizontal = 16.dp)) {
                val product = state.product
                item {
                    Card(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        Column(Modifier.padding(16.dp)) {
                            listOfNotNull(
                                "Price: ${product.sellingPrice.format(state.currency)}",
                                "Reserve price: ${product.reserveSellingPrice.format(state.currency)}",
                                product.compareAtPrice?.let { "Compare-at price: ${it.format(state.currency)}" },
                                "In stock: ${product.totalStockQuantity ?: 0}",
                                product.minStock?.let { "Low-stock threshold: ${it.toString().removeSuffix(".0")}" },
                                product.category?.name?.let { "Category: $it" },
                                product.unitMeasure?.let { "Unit: ${it.name}" },
                                state.vendorName?.let { "Vendor: $it" },
                                product.barcode?.let { "Barcode: $it" },
                                product.description,
                                product.imgUrl?.let { "Image: $it" },
                            ).forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        }
                    }
                }
                if (state.variants.isNotEmpty()) {
                    item { Text("Variants", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp)) }
                    items(state.variants) { variant ->
                        Column(Modifier.padding(vertical = 4.dp)) {
                            Text(
                                listOfNotNull(variant.name, variant.priceOverride?.format(state.currency), "${variant.stockQuantity ?: 0} in stock").joinToString(" · "),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            variant.allocations.forEach { allocation ->
                                Text(
                                    "${state.locationNames[allocation.stockLocationId] ?: allocation.stockLocationId}: ${allocation.quantity.toString().removeSuffix(".0")}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (content?.showDeleteConfirm == true) {
        AlertDialog(
            onDismissRequest = viewModel::onDismissDeleteConfirm,
            confirmButton = {
                Button(onClick = viewModel::confirmDelete, enabled = !content.isDeleting) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = viewModel::onDismissDeleteConfirm) { Text("Cancel") } },
            title = { Text("Delete product?") },
            text = {
                Column {
                    Text("${content.product.name} will be removed.")
                    content.deleteError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}
