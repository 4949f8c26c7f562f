package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

// One day's visit count; [date] is kept as the raw string.
@Serializable
data class DailyVisitDto(
    val date: String,
    val count: Int
)
