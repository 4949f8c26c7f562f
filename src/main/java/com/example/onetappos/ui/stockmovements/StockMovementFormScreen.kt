/*
 * Builds the screen for recording one stock movement made of several product lines, all held by
 * StockMovementFormViewModel. The route shows a spinner, a load error with retry, or the form. The
 * form has movement type chips, then from, to and reason pickers only when the state says the
 * current type needs them, then one LineItemRow per line, a button to add a line, a description
 * and Save. Each line carries its own status, so after a submit some lines can be saved while
 * failed ones stay editable for another try. Picker is the single dropdown used for locations,
 * reason and product.
 */
package com.example.onetappos.ui.stockmovements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.AdjustmentReason
import com.example.onetappos.data.model.MovementType
import com.example.onetappos.ui.common.DeleteIconButton

/** Records one stock movement of several lines; Saved (every line saved) calls [onSaved]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StockMovementFormRoute(
    onBack: () -> Unit,
    onSaved: () -> Unit,
    viewModel: StockMovementFormViewModel = viewModel(factory = StockMovementFormViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()

    LaunchedEffect(viewModel) {
        // Saved is the only event acted on here, and it hands control to onSaved.
        viewModel.events.collect { event ->
            when (event) {
                StockMovementFormEvent.Saved -> onSaved()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("New stock movement") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { inner ->
        when (val s = state) {
            is StockMovementFormUiState.Loading -> {
                // A centred spinner shows while the form's data loads.
                Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            is StockMovementFormUiState.Error -> {
                Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(s.message, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(16.dp))
                        // Retry calls retryLoad, the view model's reload entry point, not submit.
                        Button(onClick = viewModel::retryLoad) { Text("Retry") }
                    }
                }
            }
            is StockMovementFormUiState.Content -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The first list item holds the type chips plus contextLabel, shown as the state
                // gives it.
                item {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // One chip per MovementType entry, in declaration order, labelled with the
                        // enum name itself.
                        MovementType.entries.forEach { type ->
                            FilterChip(selected = s.type == type, onClick = { viewModel.onTypeChange(type) }, label = { Text(type.name) })
                        }
                    }
                    Text(s.contextLabel, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // shouldShowFrom, shouldShowTo and shouldShowReason all come from the state, so
                // the view model decides which pickers a type gets. A hidden picker adds no list
                // item at all.
                if (s.shouldShowFrom) item {
                    // Options come from fromLocationOptions, and only the chosen location's id
                    // goes back. The label reads choose until fromLocation is set.
                    Picker("From: " + (s.fromLocation?.name ?: "choose"), s.fromLocationOptions, { it.name }) {
                        viewModel.onFromLocationSelected(it.id)
                    }
                }
                if (s.shouldShowTo) item {
                    // Same as the from picker, but with toLocationOptions and
                    // onToLocationSelected.
                    Picker("To: " + (s.toLocation?.name ?: "choose"), s.toLocationOptions, { it.name }) {
                        viewModel.onToLocationSelected(it.id)
                    }
                }
                if (s.shouldShowReason) item {
                    // Lists every AdjustmentReason entry, and the chosen enum value itself goes to
                    // onReasonChange.
                    Picker("Reason: " + (s.reason?.name ?: "choose"), AdjustmentReason.entries, { it.name }, onSelected = viewModel::onReasonChange)
                }
                // Lines are keyed by their own key field, so a line keeps its place and field
                // state when another line is removed. Remove is enabled only while more than one
                // line exists, so the last line cannot be removed here. Each handler object is
                // built from a view model method and this item, and is passed where a plain
                // function is expected.
                items(s.items, key = { it.key }) { item ->
                    LineItemRow(
                        item = item,
                        state = s,
                        isRemoveEnabled = s.items.size > 1,
                        onProductSelected = ProductSelectedHandler(viewModel::onProductSelected, item),
                        onQuantityChange = QuantityChangeHandler(viewModel::onQuantityChange, item),
                        onVariantQuantityChange = VariantQuantityChangeHandler(viewModel::onVariantQuantityChange, item),
                        onRemove = RemoveLineItemHandler(viewModel::removeLineItem, item),
                    )
                }
                item {
                    // Adding a line is always enabled, even while a submit is running.
                    TextButton(onClick = viewModel::addLineItem) {
                        Icon(Icons.Default.Add, contentDescription = null)
                        Text("Add item")
                    }
                    // Free text with no singleLine limit, so it can wrap onto several lines.
                    OutlinedTextField(
                        value = s.description,
                        onValueChange = viewModel::onDescriptionChange,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Description") },
                    )
                    // formError applies to the whole form, separate from the errorMessage each
                    // line shows for itself.
                    s.formError?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Spacer(Modifier.height(16.dp))
                    // Disabled while submitting: the view model would post the pending lines twice.
                    Button(onClick = viewModel::submit, enabled = !s.isSubmitting, modifier = Modifier.fillMaxWidth()) {
                        // While isSubmitting is set, a spinner replaces the button label.
                        if (s.isSubmitting) {
                            CircularProgressIndicator(Modifier.height(20.dp), color = MaterialTheme.colorScheme.onPrimary)
                        } else {
                            Text("Save movement")
                        }
                    }
                }
            }
        }
    }
}

/**
 * One line: product, then one quantity or one per variant (their total is the line's quantity),
 * with its status and error. A line being sent or already saved cannot be edited.
 */
@Composable
fun LineItemRow(
    item: MovementLineItem,
    state: StockMovementFormUiState.Content,
    isRemoveEnabled: Boolean,
    onProductSelected: (String) -> Unit,
    onQuantityChange: (String) -> Unit,
    onVariantQuantityChange: (String, String) -> Unit,
    onRemove: () -> Unit,
) {
    // PENDING and FAILED lines stay editable, so a failed line can be corrected and sent again.
    // SUBMITTING and SUCCESS lock the product picker and every quantity field.
    val editable = item.status == LineStatus.PENDING || item.status == LineStatus.FAILED
    // The decimal keyboard is only a hint; typed text reaches the view model as entered.
    val numeric = KeyboardOptions(keyboardType = KeyboardType.Decimal)
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // The line's productId, which may be null, goes to productName for the button
                    // label. Picking a product passes only its id.
                    Picker(state.productName(item.productId), state.products, { it.name }, enabled = editable) { onProductSelected(it.id) }
                }
                // The status slot stays empty for PENDING, shows a spinner while sending, and
                // shows a tinted icon once the line is saved or has failed.
                when (item.status) {
                    LineStatus.PENDING -> Unit
                    LineStatus.SUBMITTING -> CircularProgressIndicator(Modifier.size(24.dp))
                    LineStatus.SUCCESS -> Icon(Icons.Default.CheckCircle, contentDescription = "Saved", tint = MaterialTheme.colorScheme.primary)
                    LineStatus.FAILED -> Icon(Icons.Default.Error, contentDescription = "Failed", tint = MaterialTheme.colorScheme.error)
                }
                // Remove does not depend on status; only the one-line rule disables it.
                DeleteIconButton(onClick = onRemove, contentDescription = "Remove line", enabled = isRemoveEnabled)
            }
            // A product with no variants takes one quantity. With variants, each gets its own
            // field, keyed by variant id.
            if (item.variants.isEmpty()) {
                OutlinedTextField(
                    value = item.quantityText,
                    onValueChange = onQuantityChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable,
                    label = { Text("Quantity") },
                    singleLine = true,
                    keyboardOptions = numeric,
                )
            } else {
                // A variant whose id is null gets no field, so no quantity can be entered for it.
                item.variants.forEach { variant ->
                    val id = variant.id ?: return@forEach
                    OutlinedTextField(
                        value = item.variantQuantityText[id].orEmpty(),
                        onValueChange = { onVariantQuantityChange(id, it) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = editable,
                        label = { Text(variant.name) },
                        singleLine = true,
                        keyboardOptions = numeric,
                    )
                }
                // Reads quantityText rather than adding up the variant fields here, so the view
                // model must keep it in step. Blank text shows as 0.
                Text("Total: ${item.quantityText.ifBlank { "0" }}", style = MaterialTheme.typography.bodyMedium)
            }
            // Known once the from-location's stock has loaded.
            item.productId?.let { state.stockAtFromLocation[it] }?.let {
                // Shown only when the line has a product and stockAtFromLocation has an entry for
                // it. A trailing .0 is dropped, so 5.0 shows as 5.
                Text("Available: ${it.toString().removeSuffix(".0")}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The line's own error text, shown under its fields.
            item.errorMessage?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A button showing [text] that opens a menu of [options]. */
@Composable
private fun <T> Picker(
    text: String,
    options: List<T>,
    optionLabel: (T) -> String,
    enabled: Boolean = true,
    onSelected: (T) -> Unit,
) {
    // Each Picker keeps its own open flag, so opening one menu leaves the others closed. Plain
    // remember resets the flag when a list item leaves composition.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // When disabled the menu cannot open, which is how LineItemRow locks the product of a line
        // that is sending or saved.
        OutlinedButton(onClick = { expanded = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The menu closes before onSelected runs. An empty options list opens an empty menu.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(optionLabel(option)) }, onClick = { expanded = false; onSelected(option) })
            }
        }
    }
}
