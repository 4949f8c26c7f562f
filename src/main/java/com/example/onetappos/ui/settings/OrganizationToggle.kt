/*
 * Lists the organization switches; the settings Content state's savingToggle holds at most one.
 */
package com.example.onetappos.ui.settings

/** Organization-level feature switches. */
enum class OrganizationToggle {
    VARIANTS, COMPARE_AT_PRICE, PROMO_CODES,
    STOCK_MOVEMENTS, STOCK_LOCATIONS, EXPENSES, CUSTOMER_BALANCES,
}
