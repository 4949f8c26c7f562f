package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * The reason a manual stock adjustment was made, selected from a fixed set.
 */
@Serializable
enum class AdjustmentReason {
    /**
     * Constants serialize by name, so renaming one changes its encoded value.
     */
    EXPIRED,

    DAMAGED,

    DESTROYED,

    LOST,

    OTHER
}
