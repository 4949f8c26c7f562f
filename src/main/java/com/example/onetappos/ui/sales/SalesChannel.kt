/*
 * Channel filter for the sales feed; ALL keeps both store and online rows.
 */
package com.example.onetappos.ui.sales

enum class SalesChannel { ALL, IN_STORE, ONLINE }
