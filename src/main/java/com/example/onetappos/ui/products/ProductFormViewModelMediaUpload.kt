package com.example.onetappos.ui.products

import com.example.onetappos.data.ApiResult
import com.example.onetappos.data.model.MediaType
import com.example.onetappos.ui.common.toUserMessage
import java.io.File

private suspend fun ProductFormViewModel.uploadSelectedMedia(type: MediaType, file: File) {
        val result = when (type) {
            MediaType.IMAGE -> cloudinaryRepository.uploadImage(file)
            MediaType.VIDEO -> cloudinaryRepository.uploadVideo(file)
        }
        when (result) {
            is ApiResult.Success -> updateExtras {
                // New uploads go to the end of the list, and mediaDirty marks the list as unsaved.
                it.copy(media = it.media + MediaRow(type, result.data), mediaDirty = true, uploadingMedia = false)
            }
            is ApiResult.Error -> updateExtras {
                // On failure the existing media list is left as it was; only the uploading flag
                // clears.
                it.copy(uploadingMedia = false, mediaError = result.error.toUserMessage())
            }
        }
    }
