package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

// ── Request / Response wrappers ──────────────────────────────────────────────

@Serializable
data class UpdateOrderStatusRequest(val status: OrderStatus)
