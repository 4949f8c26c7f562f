package com.example.onetappos.ui.expenses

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.ExpenseDto
import com.example.onetappos.ui.common.AppCard
import com.example.onetappos.ui.common.DeleteIconButton
import com.example.onetappos.ui.common.fabListContentPadding
import com.example.onetappos.ui.common.format
import com.example.onetappos.ui.common.formatDate
import com.example.onetappos.ui.products.VendorPickerDialog
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import java.util.UUID

/** The form opened for a new expense (json null) or for the given one; key makes each opening fresh. */
private data class ExpenseFormOpening(val json: String?, val key: String = UUID.randomUUID().toString())

@Composable
fun ExpensesRoute(
    onBack: () -> Unit,
    viewModel: ExpensesViewModel = viewModel(factory = ExpensesViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var form by remember { mutableStateOf<ExpenseFormOpening?>(null) }
    var toDelete by remember { mutableStateOf<ExpenseDto?>(null) }

    // Each snackbar gets its own coroutine, so a showing one does not hold back later events.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            val message = when (event) {
                ExpensesEvent.DeleteSucceeded -> "Expense deleted"
                is ExpensesEvent.DeleteFailed -> event.message
            }
            scope.launch { snackbarHostState.showSnackbar(message) }
        }
    }

    ExpensesScreen(
        state = state,
        snackbarHostState = snackbarHostState,
        onBack = onBack,
        onRetry = viewModel::retry,
        onSearchQueryChange = viewModel::onSearchQueryChange,
        onCategorySelected = viewModel::onCategorySelected,
        onToggleThisMonth = viewModel::onToggleThisMonthFilter,
        onAdd = { form = ExpenseFormOpening(null) },
        onEdit = { form = ExpenseFormOpening(Json.encodeToString(ExpenseDto.serializer(), it)) },
        onDelete = { toDelete = it },
    )

    form?.let { opening ->
        ExpenseFormDialog(
            opening = opening,
            onDismiss = { form = null },
            // The list reloads so the saved expense and the totals show.
            onSaved = { form = null; viewModel.retry() },
        )
    }

    toDelete?.let { expense ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            confirmButton = {
                Button(onClick = { toDelete = null; viewModel.deleteExpense(expense.id) }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text("Cancel") } },
            title = { Text("Delete expense?") },
            text = { Text("${expense.expenseCategory?.name ?: "This expense"} will be removed.") },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpensesScreen(
    state: ExpensesUiState,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onCategorySelected: (String?) -> Unit,
    onToggleThisMonth: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (ExpenseDto) -> Unit,
    onDelete: (ExpenseDto) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Expenses") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        floatingActionButton = {
            if (state is ExpensesUiState.Content) {
                FloatingActionButton(onClick = onAdd) { Icon(Icons.Default.Add, contentDescription = "Add expense") }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { inner ->
        when (state) {
            is ExpensesUiState.Loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is ExpensesUiState.Error -> Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onRetry) { Text("Retry") }
                }
            }
            is ExpensesUiState.Content -> Column(Modifier.fillMaxSize().padding(inner)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SummaryCard("Total", state.total.format(state.currency), Modifier.weight(1f))
                    SummaryCard("This month", state.thisMonth.format(state.currency), Modifier.weight(1f))
                    SummaryCard("Categories", state.categoryCount.toString(), Modifier.weight(1f))
                }
                OutlinedTextField(
                    value = state.searchQuery,
                    onValueChange = onSearchQueryChange,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    label = { Text("Search") },
                    singleLine = true,
                )
                FlowRow(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = state.selectedCategoryId == null, onClick = { onCategorySelected(null) }, label = { Text("All") })
                    state.categories.forEach { category ->
                        FilterChip(
                            selected = state.selectedCategoryId == category.id,
                            onClick = { onCategorySelected(category.id) },
                            label = { Text(category.name) },
                        )
                    }
                    FilterChip(selected = state.onlyThisMonth, onClick = onToggleThisMonth, label = { Text("Only this month") })
                }
                val expenses = state.filtered
                if (expenses.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(if (state.expenses.isEmpty()) "No expenses yet." else "No matching expenses.", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = fabListContentPadding) {
                        items(expenses, key = { it.id }) { expense ->
                            ExpenseRow(
                                expense = expense,
                                currency = state.currency,
                                isDeleting = state.deletingId == expense.id,
                                onClick = { onEdit(expense) },
                                onDelete = { onDelete(expense) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SummaryCard(label: String, value: String, modifier: Modifier) {
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
private fun ExpenseRow(expense: ExpenseDto, currency: String, isDeleting: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    AppCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), onClick = onClick) {
        Row(Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(expense.expenseCategory?.name ?: "Expense", style = MaterialTheme.typography.titleMedium)
                val details = listOfNotNull(
                    expense.vendor?.displayName,
                    expense.invoiceId?.let { "Invoice $it" },
                    expense.createdAt?.let { formatDate(it.millis) },
                )
                if (details.isNotEmpty()) {
                    Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                expense.description?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            Text(expense.amount.format(currency), style = MaterialTheme.typography.bodyLarge)
            if (isDeleting) {
                CircularProgressIndicator(Modifier.padding(12.dp).size(24.dp))
            } else {
                DeleteIconButton(onClick = onDelete, contentDescription = "Delete expense")
            }
        }
    }
}

/** Records a new expense or edits the one in [opening]; the view model is keyed per opening. */
@Composable
private fun ExpenseFormDialog(opening: ExpenseFormOpening, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val viewModel: ExpenseFormViewModel = viewModel(key = opening.key, factory = ExpenseFormViewModel.factory(opening.json))
    val state by viewModel.state.collectAsStateWithLifecycle()
    var pickCategory by remember { mutableStateOf(false) }
    var pickVendor by remember { mutableStateOf(false) }

    LaunchedEffect(viewModel) {
        viewModel.events.collect { if (it == ExpenseFormEvent.Saved) onSaved() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = viewModel::submit, enabled = !state.isSaving) {
                if (state.isSaving) {
                    CircularProgressIndicator(Modifier.height(20.dp), color = MaterialTheme.colorScheme.onPrimary)
                } else {
                    Text("Save")
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (state.isEditing) "Edit expense" else "New expense") },
        text = {
            Column {
                OutlinedButton(onClick = { pickCategory = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Category: " + (state.category?.name ?: "choose"))
                }
                OutlinedButton(onClick = { pickVendor = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Vendor: " + (state.vendor?.displayName ?: "choose"))
                }
                listOf(
                    Triple("Invoice ID", state.invoiceId, viewModel::onInvoiceIdChange) to KeyboardType.Text,
                    Triple("Amount", state.amountText, viewModel::onAmountChange) to KeyboardType.Number,
                    Triple("Description", state.description, viewModel::onDescriptionChange) to KeyboardType.Text,
                ).forEach { (field, keyboard) ->
                    OutlinedTextField(
                        value = field.second,
                        onValueChange = field.third,
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        enabled = !state.isSaving,
                        label = { Text(field.first) },
                        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                        singleLine = true,
                    )
                }
                state.errorMessage?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )

    if (pickCategory) {
        ExpenseCategoryPickerDialog(
            onDismiss = { pickCategory = false },
            onSelected = { viewModel.onCategorySelected(it); pickCategory = false },
        )
    }
    if (pickVendor) {
        VendorPickerDialog(
            onDismiss = { pickVendor = false },
            onSelected = { viewModel.onVendorSelected(it); pickVendor = false },
        )
    }
}
