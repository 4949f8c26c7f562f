/*
 * Fetches all users, keeps only staff, and publishes Loading, Content or Error on a StateFlow.
 * Loading runs at creation, on retry, and after each successful delete. A delete marks its row
 * through deletingId, reports the outcome as a one-off event, and then either reloads or clears
 * the marker. The companion Factory supplies the container's users repository.
 */
package com.example.onetappos.ui.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.UsersRepository
import com.example.onetappos.di.container
import com.example.onetappos.ui.common.toUserMessage
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class StaffViewModel(
    private val repository: UsersRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<StaffUiState>(StaffUiState.Loading)
    val state: StateFlow<StaffUiState> = _state

    /**
     * The channel is buffered, so delete outcomes sent before the UI collects are held until then,
     * and each event reaches only one collector.
     */
    private val _events = Channel<StaffEvent>(Channel.BUFFERED)
    val events: Flow<StaffEvent> = _events.receiveAsFlow()

    init {
        viewModelScope.launch { load() }
    }

    fun retry() {
        viewModelScope.launch { load() }
    }

    private suspend fun load() {
        _state.value = StaffUiState.Loading
        when (val result = repository.getAllUsers()) {
            is ApiResult.Success -> {
                // Users without createdAt fall back to 0, so they sort last and never count as
                // new.
                val staff = result.data
                    .filter { it.isStaff() }
                    // Newest first.
                    .sortedByDescending { it.createdAt?.millis ?: 0L }

                val cutoffMillis = System.currentTimeMillis() - THIRTY_DAYS_MILLIS
                // For example, a user created 10 days ago has millis at or above the cutoff and
                // counts, while one created 31 days ago does not.
                val newStaffCount = staff.count { (it.createdAt?.millis ?: 0L) >= cutoffMillis }

                _state.value = StaffUiState.Content(staff = staff, newStaffCount = newStaffCount)
            }
            is ApiResult.Error -> _state.value = StaffUiState.Error(result.error.toUserMessage())
        }
    }

    fun deleteStaff(id: String) {
        // Deletes are ignored unless the list is showing, because the deletingId marker lives only
        // on Content.
        val current = _state.value as? StaffUiState.Content ?: return
        _state.value = current.copy(deletingId = id)
        viewModelScope.launch {
            when (val result = repository.deleteUser(id)) {
                is ApiResult.Success -> {
                    _events.send(StaffEvent.DeleteSucceeded)
                    // Re-fetch rather than optimistically splicing the local list.
                    load()
                }
                is ApiResult.Error -> {
                    _events.send(StaffEvent.DeleteFailed(result.error.toUserMessage()))
                    // State is read again after the suspending call because it may have changed in
                    // the meantime; if it is no longer Content, nothing is reset.
                    val afterFailure = _state.value as? StaffUiState.Content
                    if (afterFailure != null) {
                        _state.value = afterFailure.copy(deletingId = null)
                    }
                }
            }
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val c = container()
                StaffViewModel(
                    repository = c.usersRepository,
                )
            }
        }
    }
}
