/*
 * Holds one media item's type and URL, optionally linked to a variant id.
 */
package com.example.onetappos.ui.products

import com.example.onetappos.data.model.MediaType

data class MediaRow(
    val type: MediaType,
    val url: String,
    val variantId: String? = null,
)
