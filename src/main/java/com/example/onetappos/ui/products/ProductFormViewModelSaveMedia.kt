package com.example.onetappos.ui.products

import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.model.ProductMediaDto
import com.example.onetappos.ui.common.toUserMessage

private suspend fun ProductFormViewModel.saveMedia(extras: ProductExtrasUiState, productId: String) {
        // Positions are rewritten from list order, so the first row is sent as 0, the next as 1,
        // and so on.
        val result = productsRepository.setMedia(
            productId = productId,
            media = extras.media.mapIndexed { idx, m ->
                ProductMediaDto(type = m.type, url = m.url, position = idx, variantId = m.variantId)
            },
        )
        when (result) {
            is ApiResult.Success -> updateExtras { it.copy(mediaDirty = false, savingMedia = false) }
            is ApiResult.Error -> updateExtras {
                // mediaDirty stays set on failure, so the list still counts as unsaved.
                it.copy(savingMedia = false, mediaError = result.error.toUserMessage())
            }
        }
    }
