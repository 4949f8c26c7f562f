/*
 * One-time signals from the staff form; Saved is the only case.
 */
package com.example.onetappos.ui.staff

sealed interface StaffFormEvent {
    data object Saved : StaffFormEvent
}
