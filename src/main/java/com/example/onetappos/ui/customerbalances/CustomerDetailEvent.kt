package com.example.onetappos.ui.customerbalances

/**
 * One-time events emitted by the Customer Detail screen.
 */
sealed interface CustomerDetailEvent {
    /** A payment was recorded successfully. */
    data object PaymentRecorded : CustomerDetailEvent

    /** An adjustment was recorded successfully. */
    data object AdjustmentRecorded : CustomerDetailEvent

    /** The customer was deleted successfully. */
    data object CustomerDeleted : CustomerDetailEvent
}
