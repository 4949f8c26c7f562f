package com.example.onetappos.ui.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.onetappos.ui.common.AppCard
import com.example.onetappos.ui.common.format
import com.example.onetappos.ui.common.pluralize

@Composable
fun DashboardRoute(
    onBack: () -> Unit,
    onOpenSales: () -> Unit,
    viewModel: DashboardViewModel = viewModel(factory = DashboardViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    DashboardScreen(state = state, onBack = onBack, onRetry = viewModel::retry, onOpenSales = onOpenSales)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    state: DashboardUiState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpenSales: () -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Overview") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { inner ->
        when (state) {
            is DashboardUiState.Loading -> Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            is DashboardUiState.Error -> Box(Modifier.fillMaxSize().padding(inner).padding(24.dp), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = onRetry) { Text("Retry") }
                }
            }
            is DashboardUiState.Content -> {
                val stats = state.stats
                val currency = state.currency
                Column(Modifier.fillMaxSize().padding(inner).verticalScroll(rememberScrollState()).padding(16.dp)) {
                    AppCard(Modifier.fillMaxWidth().padding(bottom = 12.dp), onClick = onOpenSales) {
                        Text(
                            "${pluralize(state.needsFulfillmentCount, "order")} to fulfil",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                    Section("Sales") {
                        Figure("Total sales", stats.totalSales.format(currency))
                        Figure("Today's sales", stats.todaySales.format(currency))
                        stats.totalProfit?.let { Figure("Total profit", it.format(currency)) }
                    }
                    Section("Stock") {
                        stats.stockValueBuying?.let { Figure("Stock value (cost)", it.format(currency)) }
                        Figure("Stock value (selling)", stats.stockValueSelling.format(currency))
                        Figure("Items in stock", stats.inStockItems.toString())
                        Figure("Items out of stock", stats.outOfStockItems.toString())
                    }
                    if (stats.monthlySales.isNotEmpty()) {
                        Section("Monthly sales") {
                            stats.monthlySales.forEach { Figure(it.month, "${it.sales.format(currency)} · profit ${it.profit.format(currency)}") }
                        }
                    }
                    state.analytics?.let { analytics ->
                        Section("Storefront visits") {
                            Figure("All time", analytics.totalVisits.toString())
                            Figure("Last 7 days", analytics.visitsLast7Days.toString())
                            Figure("Last 30 days", analytics.visitsLast30Days.toString())
                            analytics.dailyVisits.forEach { Figure(it.date, it.count.toString()) }
                        }
                        if (analytics.topProducts.isNotEmpty()) {
                            Section("Most viewed products") {
                                analytics.topProducts.forEach { Figure(it.name, pluralize(it.views, "view")) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

@Composable
private fun Figure(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}
