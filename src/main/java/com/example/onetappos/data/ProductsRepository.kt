/*
 * Each method here makes one product call on SalesRouteApi through safeApiCall and returns that
 * call's ApiResult to the caller. The repository keeps no state beyond the api reference, so the
 * methods can be called in any order. Only the barcode lookup reshapes a result.
 */
package com.example.onetappos.data

import com.example.onetappos.data.model.BarcodeLookupResponse
import com.example.onetappos.data.model.CreateProductRequest
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.ProductMediaDto
import com.example.onetappos.data.model.ProductVariantDto
import com.example.onetappos.data.model.SetProductMediaRequest
import com.example.onetappos.data.model.SetProductVariantsRequest
import com.example.onetappos.data.remote.SalesRouteApi

class ProductsRepository(private val api: SalesRouteApi) {
    /**
     * Only the response's data field is returned, not the whole response object.
     */
    suspend fun getProducts(organizationId: String) = safeApiCall {
        api.getProducts(organizationId).data
    }

    suspend fun getProduct(id: String) = safeApiCall {
        api.getProduct(id)
    }

    suspend fun createProduct(request: CreateProductRequest) = safeApiCall {
        api.createProduct(request)
    }

    /**
     * An update sends the same CreateProductRequest body type that creation uses.
     */
    suspend fun updateProduct(id: String, request: CreateProductRequest) = safeApiCall {
        api.updateProduct(id, request)
    }

    suspend fun deleteProduct(id: String): ApiResult<Unit> = safeApiCall {
        api.deleteProduct(id)
    }

    suspend fun lookupByBarcode(code: String): ApiResult<BarcodeLookupResponse?> {
        // The explicit type keeps the raw result non-nullable until the 404 case below turns it
        // into Success(null).
        val result: ApiResult<BarcodeLookupResponse> = safeApiCall { api.lookupProductByBarcode(code) }
        return when (result) {
            is ApiResult.Success -> result
            is ApiResult.Error -> {
                val err = result.error
                // An unknown barcode (HTTP 404) is reported as a successful lookup without data.
                if (err is ApiError.Http && err.code == 404) {
                    ApiResult.Success(null)
                } else {
                    // Any other error, including other HTTP codes, passes through unchanged, so
                    // callers can tell "not found" apart from a failed request.
                    result
                }
            }
        }
    }

    suspend fun getVariants(productId: String) = safeApiCall {
        api.getProductVariants(productId)
    }

    /**
     * The whole variant list goes out in one SetProductVariantsRequest body.
     */
    suspend fun setVariants(productId: String, variants: List<ProductVariantDto>): ApiResult<Unit> = safeApiCall {
        api.setProductVariants(productId, SetProductVariantsRequest(variants))
    }

    suspend fun getMedia(productId: String) = safeApiCall {
        api.getProductMedia(productId)
    }

    /**
     * Media follow the same pattern, sending the full list in one SetProductMediaRequest.
     */
    suspend fun setMedia(productId: String, media: List<ProductMediaDto>): ApiResult<Unit> = safeApiCall {
        api.setProductMedia(productId, SetProductMediaRequest(media))
    }
}
