/*
 * Sealed, so the staff list's when over these events needs no else branch, and a failure carries
 * its own message text.
 */
package com.example.onetappos.ui.staff

/**
 * One-shot results of a delete on the staff list, shown as snackbars.
 */
sealed interface StaffEvent {
    data object DeleteSucceeded : StaffEvent

    data class DeleteFailed(val message: String) : StaffEvent
}
