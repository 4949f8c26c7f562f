/*
 * Lists the two payment choices a sale can be submitted with.
 */
package com.example.onetappos.ui.home

enum class PaymentMethod { CASH, MOBILE_MONEY }
