/*
 * Shows the app's settings screen and connects it to a view model. SettingsRoute collects the view
 * model's state and one-shot events, turns each event into a snackbar, and passes plain callbacks
 * to the stateless SettingsScreen. SettingsScreen switches between a loading spinner, an error
 * message and the content. The content has toggle cards for sidebar sections and product features,
 * plus a receipt-printer section. A toggle whose save is pending, marked by state.savingToggle,
 * shows a spinner in place of its switch. A printer chosen in the picker dialog is handed to
 * savePrinter as an address and a name.
 */
package com.example.onetappos.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

import com.example.onetappos.ui.receipt.BluetoothPrinterPickerDialog

/**
 * Builds the view model with SettingsViewModel.Factory unless a caller passes one. Everything
 * below reads the view model only through its state flow, its events flow and its action methods.
 */
@Composable
fun SettingsRoute(
    onBack: () -> Unit,
    viewModel: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory)
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so a
    // backgrounded screen does not keep consuming state updates.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Remembered so the same host, and the snackbar it is showing, survives recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The Unit key starts this collector once when the route enters composition and cancels it
    // when the route leaves. Each event gets its own coroutine because showSnackbar suspends until
    // the snackbar is gone. Awaiting it inside collect would hold back every later event until
    // then.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            scope.launch { snackbarHostState.showSnackbar(event.message) }
        }
    }

    // Only function references and values cross into SettingsScreen, so the screen can be driven
    // with a hand-built SettingsUiState and no view model.
    SettingsScreen(
        state = state,
        snackbarHostState = snackbarHostState,
        onBack = onBack,
        onToggleVariants = viewModel::onToggleVariants,
        onToggleCompareAtPrice = viewModel::onToggleCompareAtPrice,
        onTogglePromoCodes = viewModel::onTogglePromoCodes,
        onToggleStockMovementsShown = viewModel::onToggleStockMovementsShown,
        onToggleStockLocationsShown = viewModel::onToggleStockLocationsShown,
        onToggleExpensesShown = viewModel::onToggleExpensesShown,
        onToggleCustomerBalancesShown = viewModel::onToggleCustomerBalancesShown,
        onSavePrinter = viewModel::savePrinter
    )
}

/**
 * Holds no settings data of its own. Every switch reflects the given state and only reports a tap,
 * so nothing changes on screen until a new state arrives.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    snackbarHostState: SnackbarHostState,
    onBack: () -> Unit,
    onToggleVariants: () -> Unit,
    onToggleCompareAtPrice: () -> Unit,
    onTogglePromoCodes: () -> Unit,
    onToggleStockMovementsShown: () -> Unit,
    onToggleStockLocationsShown: () -> Unit,
    onToggleExpensesShown: () -> Unit,
    onToggleCustomerBalancesShown: () -> Unit,
    onSavePrinter: (String, String) -> Unit
) {
    // Dialog visibility is the one piece of local state. It is held with remember, so it resets to
    // false if this composition is recreated.
    var showPrinterPicker by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        when (state) {
            is SettingsUiState.Loading -> {
                // innerPadding keeps the spinner clear of the top app bar.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
            }
            is SettingsUiState.Error -> {
                // Padding is applied twice: the scaffold insets first, then 24dp, so a long
                // message does not touch the screen edges.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .padding(24.dp),
                    contentAlignment = Alignment.Center
                ) { Text(state.message, style = MaterialTheme.typography.bodyMedium) }
            }
            is SettingsUiState.Content -> {
                // The inset padding comes before verticalScroll, so the scrolling area stays below
                // the app bar. The 16dp padding comes after it, so that margin is inside the
                // scrolled content and moves with it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp)
                ) {
                    // These flags only control what's shown in More; the
                    // pages themselves keep working either way.
                    Text("Sidebar sections", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Off by default for new accounts, so the menu starts simple. " +
                            "These only control what shows in More — the pages and their " +
                            "data keep working as normal either way.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(12.dp))
                    // savingToggle holds a single OrganizationToggle, so at most one of these rows
                    // shows its spinner at a time.
                    ToggleRow(
                        title = "Stock Movements",
                        description = "The Stock Movements page and its More menu entry.",
                        checked = state.showStockMovements,
                        saving = state.savingToggle == OrganizationToggle.STOCK_MOVEMENTS,
                        onToggle = onToggleStockMovementsShown
                    )
                    Spacer(Modifier.height(12.dp))
                    ToggleRow(
                        title = "Stock Locations",
                        description = "The Stock Locations page and its More menu entry.",
                        checked = state.showStockLocations,
                        saving = state.savingToggle == OrganizationToggle.STOCK_LOCATIONS,
                        onToggle = onToggleStockLocationsShown
                    )
                    Spacer(Modifier.height(12.dp))
                    ToggleRow(
                        title = "Expenses",
                        description = "The Expenses page and its More menu entry.",
                        checked = state.showExpenses,
                        saving = state.savingToggle == OrganizationToggle.EXPENSES,
                        onToggle = onToggleExpensesShown
                    )
                    Spacer(Modifier.height(12.dp))
                    ToggleRow(
                        title = "Customer Balances",
                        description = "The Customer Balances page and its More menu entry.",
                        checked = state.showCustomerBalances,
                        saving = state.savingToggle == OrganizationToggle.CUSTOMER_BALANCES,
                        onToggle = onToggleCustomerBalancesShown
                    )

                    Spacer(Modifier.height(32.dp))

                    Text("Products", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(12.dp))
                    // The product toggles follow the same pattern as the sidebar ones. Only the
                    // flag read and the OrganizationToggle compared differ.
                    ToggleRow(
                        title = "Product variants",
                        description = "Sell products in options like size or color. Each variant keeps its own stock.",
                        checked = state.useVariants,
                        saving = state.savingToggle == OrganizationToggle.VARIANTS,
                        onToggle = onToggleVariants
                    )
                    Spacer(Modifier.height(12.dp))
                    ToggleRow(
                        title = "Compare-at pricing",
                        description = "Show a struck-through \"was\" price next to a product's current price.",
                        checked = state.useCompareAtPrice,
                        saving = state.savingToggle == OrganizationToggle.COMPARE_AT_PRICE,
                        onToggle = onToggleCompareAtPrice
                    )
                    Spacer(Modifier.height(12.dp))
                    ToggleRow(
                        title = "Promo codes",
                        description = "Let shoppers enter a discount code at checkout on your shop.",
                        checked = state.usePromoCodes,
                        saving = state.savingToggle == OrganizationToggle.PROMO_CODES,
                        onToggle = onTogglePromoCodes
                    )

                    Spacer(Modifier.height(32.dp))

                    Text("Receipt Printer", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    // A printerName of "Counter" shows "Connected to Counter". A null name shows
                    // the "No Bluetooth printer selected" text instead.
                    Text(
                        state.printerName?.let { "Connected to $it" } ?: "No Bluetooth printer selected",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    // Only sets the flag. The dialog itself is composed after the Scaffold, below.
                    OutlinedButton(onClick = { showPrinterPicker = true }, modifier = Modifier.fillMaxWidth()) {
                        // Uses the same null check on printerName as the status line, so the
                        // button label and the status text always agree.
                        Text(if (state.printerName == null) "Select a Bluetooth printer" else "Change printer")
                    }
                }
            }
        }
    }

    // Sits outside the state switch, but the only button that opens it is in the Content branch.
    if (showPrinterPicker) {
        BluetoothPrinterPickerDialog(
            onDismiss = { showPrinterPicker = false },
            onSelected = { address, name ->
                onSavePrinter(address, name)
                showPrinterPicker = false
            }
        )
    }
}

/**
 * One card with a title and a description on the left, and a switch or a spinner on the right. It
 * holds no state: checked and saving come straight from the caller.
 */
@Composable
private fun ToggleRow(
    title: String,
    description: String,
    checked: Boolean,
    saving: Boolean,
    onToggle: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all width the switch does not need, so long descriptions
            // wrap instead of pushing the switch off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                Text(
                    description,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.width(12.dp))
            // While saving, the switch is not composed at all, so the row cannot call onToggle
            // again until the pending save finishes. The 20dp spinner stands in for it.
            if (saving) {
                CircularProgressIndicator(modifier = Modifier.height(20.dp).width(20.dp))
            } else {
                // The new checked value from the switch is ignored. onToggle takes no argument, so
                // the view model decides the new value from its own state, and the switch only
                // moves once that state comes back.
                Switch(checked = checked, onCheckedChange = { onToggle() })
            }
        }
    }
}
