package com.example.onetappos.ui.sales

sealed interface SalesHistoryEvent {
    data object DeleteSucceeded : SalesHistoryEvent
    data class DeleteFailed(val message: String) : SalesHistoryEvent
}
