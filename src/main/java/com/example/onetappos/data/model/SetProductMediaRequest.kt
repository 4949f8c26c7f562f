/*
 * Serializable request body that wraps a list of ProductMediaDto items as one media value.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SetProductMediaRequest(val media: List<ProductMediaDto>)
