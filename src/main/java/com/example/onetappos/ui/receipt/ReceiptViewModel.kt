/*
 * Holds the receipt printer's address and name as observable state, loading them once from the
 * stored session and writing user choices back. The init coroutine fills the state from the
 * current session, or leaves both fields null when there is none. savePrinter updates the flow
 * first and then persists in the background. Instances come from Factory, which takes the
 * repository from the app container.
 */
package com.example.onetappos.ui.receipt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.di.container
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ReceiptViewModel(
    private val sessionRepository: SessionRepository,
) : ViewModel() {

    private val _printer = MutableStateFlow(ReceiptPrinterState())
    val printer: StateFlow<ReceiptPrinterState> = _printer

    init {
        viewModelScope.launch {
            // With no current session, the safe calls leave address and name null.
            val session = sessionRepository.currentOrNull()
            _printer.value = ReceiptPrinterState(
                address = session?.printerAddress,
                name = session?.printerName,
            )
        }
    }

    fun savePrinter(address: String, name: String) {
        // The flow is set before the write so the UI shows the new printer without waiting for
        // storage.
        _printer.value = ReceiptPrinterState(address = address, name = name)
        viewModelScope.launch { sessionRepository.updatePrinter(address, name) }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                ReceiptViewModel(
                    sessionRepository = container().sessionRepository,
                )
            }
        }
    }
}
