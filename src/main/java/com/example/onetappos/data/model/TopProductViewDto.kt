package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

// ── Analytics ────────────────────────────────────────────────────────────────

@Serializable
data class TopProductViewDto(
    val productId: String,
    val name: String,
    val imgUrl: String? = null,
    val views: Int
)
