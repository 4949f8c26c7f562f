/*
 * Names the two categories used to filter customer balances by sign.
 */
package com.example.onetappos.ui.customerbalances

enum class BalanceCategory {
    RECEIVABLES,
    CREDITS
}
