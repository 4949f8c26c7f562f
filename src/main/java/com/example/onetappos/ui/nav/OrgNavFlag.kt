package com.example.onetappos.ui.nav

/** Org-level feature flag that gates a more-item. */
enum class OrgNavFlag {
    /**
     * Matched only by set membership, so declaration order carries no meaning.
     */
    STOCK_MOVEMENTS, STOCK_LOCATIONS, EXPENSES, CUSTOMER_BALANCES,
}
