package com.example.onetappos.ui.customerbalances

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.data.model.CustomerBalanceDto
import com.example.onetappos.data.model.Money
import com.example.onetappos.ui.common.AppCard
import com.example.onetappos.ui.common.fabListContentPadding
import com.example.onetappos.ui.common.formatDate
import java.util.Locale

/** Balances carry no currency, so amounts show as grouped whole numbers, e.g. "-2,500". */
internal fun Money.plain(): String = String.format(Locale.US, "%,d", shillings)

/** Above zero the customer owes the shop; below zero the shop holds the customer's credit. */
internal fun balanceLabel(balance: Money): String = when {
    balance > Money.ZERO -> "Owes ${balance.plain()}"
    balance < Money.ZERO -> "In credit ${(Money.ZERO - balance).plain()}"
    else -> "Settled"
}

@Composable
fun CustomerBalancesRoute(
    onBack: () -> Unit,
    onOpenCustomer: (customerId: String) -> Unit,
    viewModel: CustomerBalancesViewModel = viewModel(factory = CustomerBalancesViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Runs each time the list enters composition. Coming back from a customer (payments, charges,
    // deletion) reloads; on first entry the view model's own load is still running.
    LaunchedEffect(Unit) {
        if (viewModel.state.value !is CustomerBalancesUiState.Loading) viewModel.retry()
    }
    CustomerBalancesScreen(
        state = state,
        onBack = onBack,
        onRetry = viewModel::retry,
        onCategorySelected = viewModel::onCategorySelected,
        onOpenCustomer = onOpenCustomer,
        onAddCustomer = viewModel::onShowAddCustomer,
    )
    val content = state as? CustomerBalancesUiState.Content
    if (content?.showAddCustomer == true) AddCustomerDialog(content, viewModel)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerBalancesScreen(
    state: CustomerBalancesUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onCategorySelected: (BalanceCategory?) -> Unit,
    onOpenCustomer: (customerId: String) -> Unit,
    onAddCustomer: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Customer Balances") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
        floatingActionButton = {
            if (state is CustomerBalancesUiState.Content) {
                FloatingActionButton(onClick = onAddCustomer) { Icon(Icons.Default.Add, contentDescription = "Add customer") }
            }
        },
    ) { inner ->
        when (state) {
            is CustomerBalancesUiState.Loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is CustomerBalancesUiState.Error -> Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onRetry) { Text("Retry") }
                }
            }
            is CustomerBalancesUiState.Content -> Column(Modifier.fillMaxSize().padding(inner)) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TotalCard("Total receivables", state.totalReceivables, Modifier.weight(1f))
                    TotalCard("Total credits", state.totalCredits, Modifier.weight(1f))
                }
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(null to "All", BalanceCategory.RECEIVABLES to "Receivables", BalanceCategory.CREDITS to "Credits")
                        .forEach { (category, label) ->
                            FilterChip(
                                selected = state.selectedCategory == category,
                                onClick = { onCategorySelected(category) },
                                label = { Text(label) },
                            )
                        }
                }
                if (state.filtered.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("No customers here yet.", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = fabListContentPadding) {
                        items(state.filtered, key = { it.id }) { row ->
                            // The detail screen works by the customer's id, not the balance row's.
                            BalanceRow(row, onClick = { onOpenCustomer(row.customerId) })
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TotalCard(label: String, amount: Money, modifier: Modifier) {
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(amount.plain(), style = MaterialTheme.typography.titleLarge)
        }
    }
}

@Composable
private fun BalanceRow(row: CustomerBalanceDto, onClick: () -> Unit) {
    AppCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), onClick = onClick) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(row.customer?.displayName ?: "Unknown Customer", style = MaterialTheme.typography.titleMedium)
                val details = listOfNotNull(row.customer?.phone, row.lastTransactionDate?.let { "Last: " + formatDate(it.millis) })
                if (details.isNotEmpty()) {
                    Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Text(
                balanceLabel(row.balance),
                style = MaterialTheme.typography.bodyLarge,
                color = if (row.balance > Money.ZERO) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

@Composable
private fun AddCustomerDialog(state: CustomerBalancesUiState.Content, viewModel: CustomerBalancesViewModel) {
    val busy = state.isSavingCustomer
    AlertDialog(
        onDismissRequest = viewModel::onDismissAddCustomer,
        confirmButton = {
            Button(onClick = viewModel::submitNewCustomer, enabled = !busy) {
                if (busy) CircularProgressIndicator(Modifier.height(20.dp), color = MaterialTheme.colorScheme.onPrimary) else Text("Save")
            }
        },
        dismissButton = { TextButton(onClick = viewModel::onDismissAddCustomer) { Text("Cancel") } },
        title = { Text("New customer") },
        text = {
            Column {
                listOf(
                    Triple("First name", state.newCustomerFirstName, viewModel::onNewCustomerFirstNameChange) to KeyboardType.Text,
                    Triple("Last name", state.newCustomerLastName, viewModel::onNewCustomerLastNameChange) to KeyboardType.Text,
                    Triple("Phone", state.newCustomerPhone, viewModel::onNewCustomerPhoneChange) to KeyboardType.Phone,
                    Triple("Email", state.newCustomerEmail, viewModel::onNewCustomerEmailChange) to KeyboardType.Email,
                    // Text keyboard: a negative opening balance (credit) needs the minus sign.
                    Triple("Opening balance (optional)", state.newCustomerOpeningBalance, viewModel::onNewCustomerOpeningBalanceChange) to KeyboardType.Text,
                ).forEach { (field, keyboard) ->
                    OutlinedTextField(
                        value = field.second,
                        onValueChange = field.third,
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        enabled = !busy,
                        label = { Text(field.first) },
                        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                        singleLine = true,
                    )
                }
                state.addCustomerError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
