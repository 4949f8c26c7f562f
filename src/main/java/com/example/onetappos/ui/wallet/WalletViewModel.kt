package com.example.onetappos.ui.wallet

import com.example.onetappos.data.model.Money

// Smallest amount that can be withdrawn.
val MIN_WITHDRAWAL: Money = Money(5_000L)
