/*
 * Drives the expenses screen. It loads the signed-in session's organization expenses, derives
 * totals and a category count, and publishes loading, error or content states through a StateFlow.
 * Filter changes only rewrite an existing content state. Deletion marks the row as deleting,
 * reports the outcome as a one-shot event, then reloads on success or clears the mark on failure.
 */
package com.example.onetappos.ui.expenses

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.ExpensesRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.model.EpochMillis
import com.example.onetappos.data.model.Money
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class ExpensesViewModel(
    private val repository: ExpensesRepository,
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<ExpensesUiState>(ExpensesUiState.Loading)
    val state: StateFlow<ExpensesUiState> = _state

    /**
     * Buffered so events queue until the screen collects them; receiveAsFlow hands each event to a
     * single collector, so it is not replayed.
     */
    private val _events = Channel<ExpensesEvent>(Channel.BUFFERED)
    val events: Flow<ExpensesEvent> = _events.receiveAsFlow()

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    /**
     * Always starts from Loading, so a retry or reload replaces any content and its filter choices
     * with a freshly built state.
     */
    private suspend fun load() {
        _state.value = ExpensesUiState.Loading
        val session = sessionRepository.currentOrNull()
        if (session == null) {
            _state.value = ExpensesUiState.Error("You're not signed in.")
            return
        }
        when (val result = repository.getExpenses(session.organizationId)) {
            is ApiResult.Success -> {
                // Missing createdAt sorts as 0L, so undated expenses end up last in this
                // newest-first list.
                val expenses = result.data.sortedByDescending { it.createdAt?.millis ?: 0L }
                val currency = session.currency
                val totalAmount = expenses.fold(Money.ZERO) { acc, e -> acc + e.amount }
                // A null createdAt makes the let yield null, which is not == true, so undated
                // expenses never count toward this month.
                val thisMonthAmount = expenses
                    .filter { it.createdAt?.let { ts -> isThisMonth(ts) } == true }
                    .fold(Money.ZERO) { acc, e -> acc + e.amount }
                // Counts distinct non-null category ids; for example, ids a, a, null and b give 2.
                val categoryCount = expenses
                    .mapNotNull { it.expenseCategoryId }
                    .distinct()
                    .size
                _state.value = ExpensesUiState.Content(
                    expenses = expenses,
                    currency = currency,
                    total = totalAmount,
                    thisMonth = thisMonthAmount,
                    categoryCount = categoryCount,
                )
            }
            is ApiResult.Error -> _state.value = ExpensesUiState.Error(result.error.toUserMessage())
        }
    }

    // Filters
    fun onSearchQueryChange(query: String) =
        updateContent { it.copy(searchQuery = query) }

    fun onCategorySelected(categoryId: String?) =
        updateContent { it.copy(selectedCategoryId = categoryId) }

    fun onToggleThisMonthFilter() =
        updateContent { it.copy(onlyThisMonth = !it.onlyThisMonth) }

    private fun updateContent(transform: (ExpensesUiState.Content) -> ExpensesUiState.Content) {
        // Does nothing unless content is showing, so filter changes made while loading or in error
        // are dropped.
        val current = _state.value as? ExpensesUiState.Content ?: return
        _state.value = transform(current)
    }

    fun deleteExpense(id: String) {
        val current = _state.value as? ExpensesUiState.Content ?: return
        // The content state is copied before the launch, so the deleting mark shows at once.
        _state.value = current.copy(deletingId = id)
        viewModelScope.launch {
            when (val result = repository.deleteExpense(id)) {
                is ApiResult.Success -> {
                    _events.send(ExpensesEvent.DeleteSucceeded)
                    // Runs after the event is sent; load rebuilds Content without the current
                    // search and filter fields, so they do not carry over.
                    load()
                }
                is ApiResult.Error -> {
                    _events.send(ExpensesEvent.DeleteFailed(result.error.toUserMessage()))
                    (_state.value as? ExpensesUiState.Content)
                        ?.let { _state.value = it.copy(deletingId = null) }
                }
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    val container = container()
                    ExpensesViewModel(container.expensesRepository, container.sessionRepository)
                }
            }
    }
}

/**
 * Both Calendar instances use the default time zone, so only year and month are compared; for
 * example, one year ago in the same month is false because the YEAR values differ.
 */
internal fun isThisMonth(epoch: EpochMillis): Boolean {
    val now = java.util.Calendar.getInstance()
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = epoch.millis }
    return now.get(java.util.Calendar.YEAR) == cal.get(java.util.Calendar.YEAR) &&
        now.get(java.util.Calendar.MONTH) == cal.get(java.util.Calendar.MONTH)
}
