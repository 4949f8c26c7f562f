/*
 * Stock movement kinds, serialized by their constant names because none sets SerialName.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
enum class MovementType {
    PRODUCTION,
    ISSUE,
    SALE,
    RETURN,
    ADJUSTMENT
}
