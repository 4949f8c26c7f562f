/*
 * Describes the backend REST API as a Retrofit service: each suspend method binds one HTTP verb
 * and relative path to request and response model types, and Retrofit generates the implementation
 * at runtime. Callers run these from coroutines; a non-2xx reply is thrown as an HttpException and
 * a transport failure as an IOException, never returned as a value. Several features span calls in
 * sequence: password recovery goes initiate, verify-otp, update-password, and a withdrawal is
 * requested, then confirmed, re-sent or cancelled by its id. Most collection reads come wrapped in
 * ListResponse, while media, variants and delivery fees arrive as bare lists.
 */
package com.example.onetappos.data.remote

import com.example.onetappos.data.model.AdjustCustomerBalanceRequest
import com.example.onetappos.data.model.BarcodeLookupResponse
import com.example.onetappos.data.model.CategoryDto
import com.example.onetappos.data.model.ConfirmWithdrawalRequest
import com.example.onetappos.data.model.CreateCategoryRequest
import com.example.onetappos.data.model.CreateCustomerPaymentRequest
import com.example.onetappos.data.model.CreateCustomerRequest
import com.example.onetappos.data.model.CreateExpenseCategoryRequest
import com.example.onetappos.data.model.CreateExpenseRequest
import com.example.onetappos.data.model.CreateProductRequest
import com.example.onetappos.data.model.CreateSaleRequest
import com.example.onetappos.data.model.CreateShopRequest
import com.example.onetappos.data.model.CreateStaffRequest
import com.example.onetappos.data.model.CreateStockLocationRequest
import com.example.onetappos.data.model.CreateStockMovementRequest
import com.example.onetappos.data.model.CreateUnitRequest
import com.example.onetappos.data.model.CreateVendorRequest
import com.example.onetappos.data.model.CustomerBalanceAdjustmentDto
import com.example.onetappos.data.model.CustomerBalanceDto
import com.example.onetappos.data.model.CustomerPaymentDto
import com.example.onetappos.data.model.ExpenseCategoryDto
import com.example.onetappos.data.model.ExpenseDto
import com.example.onetappos.data.model.ListResponse
import com.example.onetappos.data.model.LoginRequest
import com.example.onetappos.data.model.LoginResponse
import com.example.onetappos.data.model.OrderDto
import com.example.onetappos.data.model.OrganizationDto
import com.example.onetappos.data.model.PasswordRecoveryInitiateRequest
import com.example.onetappos.data.model.PasswordRecoveryUpdateRequest
import com.example.onetappos.data.model.PasswordRecoveryVerifyRequest
import com.example.onetappos.data.model.PasswordRecoveryVerifyResponse
import com.example.onetappos.data.model.ProductDto
import com.example.onetappos.data.model.ProductMediaDto
import com.example.onetappos.data.model.ProductVariantDto
import com.example.onetappos.data.model.PromoCodeDto
import com.example.onetappos.data.model.PromoCodeRequest
import com.example.onetappos.data.model.RequestWithdrawalRequest
import com.example.onetappos.data.model.SaleDto
import com.example.onetappos.data.model.SetCustomDomainRequest
import com.example.onetappos.data.model.SetDeliveryFeesRequest
import com.example.onetappos.data.model.SetProductMediaRequest
import com.example.onetappos.data.model.SetProductVariantsRequest
import com.example.onetappos.data.model.ShopAnalyticsDto
import com.example.onetappos.data.model.ShopDeliveryFeeDto
import com.example.onetappos.data.model.ShopDto
import com.example.onetappos.data.model.StatsDto
import com.example.onetappos.data.model.StockDto
import com.example.onetappos.data.model.StockLocationDto
import com.example.onetappos.data.model.StockMovementDto
import com.example.onetappos.data.model.TargetIpResponse
import com.example.onetappos.data.model.UnitMeasureDto
import com.example.onetappos.data.model.UpdateOrderStatusRequest
import com.example.onetappos.data.model.UpdateOrganizationTogglesRequest
import com.example.onetappos.data.model.UpdateShopRequest
import com.example.onetappos.data.model.UserDto
import com.example.onetappos.data.model.WalletDto
import com.example.onetappos.data.model.WalletTransactionDto
import com.example.onetappos.data.model.WithdrawalDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path lacks a leading slash, so Retrofit resolves it against the base URL including any
 * path segment that URL ends with; a leading slash would drop that segment. Methods with no
 * declared return type return Unit, and Retrofit reads and discards the reply body.
 */
interface SalesRouteApi {

    // ── Authentication ────────────────────────────────────
    @POST("users/auth/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    /**
     * Returns Unit, so a completed call only means the server accepted the request; the OTP check
     * comes next through verifyPasswordRecoveryOtp.
     */
    @POST("users/auth/password-recovery/initiate")
    suspend fun initiatePasswordRecovery(@Body body: PasswordRecoveryInitiateRequest)

    /**
     * Unlike the two recovery steps around it, this one yields a typed
     * PasswordRecoveryVerifyResponse; a non-2xx answer throws instead of returning one.
     */
    @POST("users/auth/password-recovery/verify-otp")
    suspend fun verifyPasswordRecoveryOtp(@Body body: PasswordRecoveryVerifyRequest): PasswordRecoveryVerifyResponse

    /**
     * Final recovery step; like initiate it returns Unit, so finishing without an exception is the
     * only success signal.
     */
    @POST("users/auth/password-recovery/update-password")
    suspend fun updatePassword(@Body body: PasswordRecoveryUpdateRequest)

    // ── Orders ────────────────────────────────────────────
    @GET("orders")
    suspend fun getOrders(
        @Query("status") status: String? = null,
        @Query("limit") limit: Int = 1_000_000
    ): ListResponse<OrderDto>

    /**
     * The id fills a path segment, so Retrofit URL-encodes it; the whole updated OrderDto comes
     * back, not just the new status.
     */
    @PATCH("orders/{id}/status")
    suspend fun updateOrderStatus(
        @Path("id") id: String,
        @Body body: UpdateOrderStatusRequest
    ): OrderDto

    // ── Stats ─────────────────────────────────────────────
    @GET("stats/{organizationId}")
    suspend fun getStats(@Path("organizationId") organizationId: String): StatsDto

    // ── Sales ─────────────────────────────────────────────
    @GET("sales")
    suspend fun getSales(
        @Query("organizationId") organizationId: String,
        @Query("customerId") customerId: String? = null,
        @Query("limit") limit: Int = 1_000_000
    ): ListResponse<SaleDto>

    /**
     * Filed under sales but reads the product catalogue of one organization. The 1,000,000 default
     * limit, shared by several list calls here, asks for that many rows in one response; there is
     * no page or offset parameter, so rows past the limit cannot be reached through this method.
     */
    @GET("products")
    suspend fun getProducts(
        @Query("organizationId") organizationId: String,
        @Query("limit") limit: Int = 1_000_000
    ): ListResponse<ProductDto>

    /**
     * Returns the SaleDto the server builds from the request, so any fields the server assigns are
     * only found in this result, not in CreateSaleRequest.
     */
    @POST("sales")
    suspend fun createSale(@Body body: CreateSaleRequest): SaleDto

    // ── Product media ────────────────────────────────────
    @GET("products/{id}/media")
    suspend fun getProductMedia(@Path("id") productId: String): List<ProductMediaDto>

    /**
     * Same path as getProductMedia but POST; the reply is discarded, so the stored media can only
     * be seen by reading it again.
     */
    @POST("products/{id}/media")
    suspend fun setProductMedia(@Path("id") productId: String, @Body body: SetProductMediaRequest)

    // ── Product variants ─────────────────────────────────
    @GET("products/{id}/variants")
    suspend fun getProductVariants(@Path("id") productId: String): List<ProductVariantDto>

    /**
     * Same path as getProductVariants but POST; like setProductMedia it returns Unit, so a fresh
     * read is needed to see the saved variants.
     */
    @POST("products/{id}/variants")
    suspend fun setProductVariants(@Path("id") productId: String, @Body body: SetProductVariantsRequest)

    // ── Customers ─────────────────────────────────────────
    @GET("users")
    suspend fun getUsers(
        @Query("role") role: String? = null,
        @Query("limit") limit: Int = 1_000_000
    ): ListResponse<UserDto>

    /**
     * createCustomer, createUser and createStaffMember all POST to users and differ only in the
     * body type that gets serialized; what kind of user results depends on that body's fields, not
     * on the method name.
     */
    @POST("users")
    suspend fun createCustomer(@Body body: CreateCustomerRequest): UserDto

    // ── Stock ─────────────────────────────────────────────
    @GET("stocks")
    suspend fun getStocks(
        @Query("stockLocationId") stockLocationId: String,
        @Query("limit") limit: Int = 1000
    ): ListResponse<StockDto>

    // ── Vendors & Staff ───────────────────────────────────
    @POST("users")
    suspend fun createUser(@Body body: CreateVendorRequest): UserDto

    /**
     * Shares the users endpoint with createCustomer and createUser; CreateStaffRequest is also the
     * body type of updateUser.
     */
    @POST("users")
    suspend fun createStaffMember(@Body body: CreateStaffRequest): UserDto

    /**
     * The PATCH reuses the create body type, so every field CreateStaffRequest serializes goes out
     * on each update; how null fields are sent depends on the converter's settings for that type.
     */
    @PATCH("users/{id}")
    suspend fun updateUser(@Path("id") id: String, @Body body: CreateStaffRequest): UserDto

    /**
     * Returns Unit; a successful delete carries no body.
     */
    @DELETE("users/{id}")
    suspend fun deleteUser(@Path("id") id: String)

    // ── Shop ──────────────────────────────────────────────
    @GET("shops/me")
    suspend fun getMyShop(): ShopDto

    /**
     * Reads use shops/me but this update needs the shop id in the path, so the id has to be taken
     * from getMyShop first.
     */
    @PATCH("shops/{id}")
    suspend fun updateShop(@Path("id") id: String, @Body body: UpdateShopRequest): ShopDto

    // ── Organization ──────────────────────────────────────
    @GET("organizations/me")
    suspend fun getMyOrganization(): OrganizationDto

    /**
     * Only the toggles request type is sent to organizations/me; the full updated organization is
     * returned.
     */
    @PATCH("organizations/me")
    suspend fun updateMyOrganization(@Body body: UpdateOrganizationTogglesRequest): OrganizationDto

    // ── Stock Locations ───────────────────────────────────
    @GET("stock-locations")
    suspend fun getStockLocations(@Header("Authorization") authorization: String? = null): ListResponse<StockLocationDto>

    /**
     * Unlike getStockLocations, which takes an optional Authorization header that Retrofit omits
     * when null, this call declares no header parameter.
     */
    @POST("stock-locations")
    suspend fun createStockLocation(@Body body: CreateStockLocationRequest): StockLocationDto

    /**
     * The update reuses CreateStockLocationRequest as its PATCH body, with the location id as the
     * path segment.
     */
    @PATCH("stock-locations/{id}")
    suspend fun updateStockLocation(@Path("id") id: String, @Body body: CreateStockLocationRequest): StockLocationDto

    // ── Shop delivery fees ────────────────────────────────
    @GET("shops/me/delivery-fees")
    suspend fun getDeliveryFees(): List<ShopDeliveryFeeDto>

    /**
     * PUT on the same path as getDeliveryFees sends the whole SetDeliveryFeesRequest and returns
     * the resulting list, so no second read is needed.
     */
    @PUT("shops/me/delivery-fees")
    suspend fun setDeliveryFees(@Body body: SetDeliveryFeesRequest): List<ShopDeliveryFeeDto>

    // ── Categories ────────────────────────────────────────
    @GET("product-categories")
    suspend fun getCategories(): ListResponse<CategoryDto>

    /**
     * Categories are listed without any organization or limit query, unlike expenses; the created
     * CategoryDto is returned.
     */
    @POST("product-categories")
    suspend fun createCategory(@Body body: CreateCategoryRequest): CategoryDto

    /**
     * Deletes by id and returns Unit.
     */
    @DELETE("product-categories/{id}")
    suspend fun deleteCategory(@Path("id") id: String)

    // ── Units of measure ──────────────────────────────────
    @GET("units")
    suspend fun getUnits(): ListResponse<UnitMeasureDto>

    /**
     * Units follow the same list, create and delete pattern as categories, with no query
     * parameters on the list call.
     */
    @POST("units")
    suspend fun createUnit(@Body body: CreateUnitRequest): UnitMeasureDto

    /**
     * Returns Unit; nothing confirms the removed unit beyond the absence of an exception.
     */
    @DELETE("units/{id}")
    suspend fun deleteUnit(@Path("id") id: String)

    // ── Expenses ──────────────────────────────────────────
    @GET("expenses")
    suspend fun getExpenses(
        @Query("organizationId") organizationId: String,
        @Query("limit") limit: Int = 1_000_000
    ): ListResponse<ExpenseDto>

    /**
     * Returns the stored ExpenseDto; updateExpense reuses the same CreateExpenseRequest type.
     */
    @POST("expenses")
    suspend fun createExpense(@Body body: CreateExpenseRequest): ExpenseDto

    /**
     * PATCH sends the full create body, with the expense id as the path segment.
     */
    @PATCH("expenses/{id}")
    suspend fun updateExpense(
        @Path("id") id: String,
        @Body body: CreateExpenseRequest
    ): ExpenseDto

    /**
     * Returns Unit.
     */
    @DELETE("expenses/{id}")
    suspend fun deleteExpense(@Path("id") id: String)

    /**
     * Scoped by organizationId like getExpenses and uses the same 1,000,000 default limit.
     */
    @GET("expense-categories")
    suspend fun getExpenseCategories(
        @Query("organizationId") organizationId: String,
        @Query("limit") limit: Int = 1_000_000
    ): ListResponse<ExpenseCategoryDto>

    /**
     * Returns the created category so its id is available without listing again.
     */
    @POST("expense-categories")
    suspend fun createExpenseCategory(@Body body: CreateExpenseCategoryRequest): ExpenseCategoryDto

    /**
     * Returns Unit.
     */
    @DELETE("expense-categories/{id}")
    suspend fun deleteExpenseCategory(@Path("id") id: String)

    // ── Generic product edit ──────────────────────────────
    @PATCH("products/{id}")
    suspend fun updateProduct(@Path("id") id: String, @Body body: CreateProductRequest): ProductDto

    /**
     * Deletes by id and returns Unit; updateProduct just above sends the full CreateProductRequest
     * as its PATCH body.
     */
    @DELETE("products/{id}")
    suspend fun deleteProduct(@Path("id") id: String)

    /**
     * Sits among the product calls but removes a sale by id; it returns Unit.
     */
    @DELETE("sales/{id}")
    suspend fun deleteSale(@Path("id") id: String)

    /**
     * Single-product read; Retrofit URL-encodes an id containing reserved characters.
     */
    @GET("products/{id}")
    suspend fun getProduct(@Path("id") id: String): ProductDto

    /**
     * Uses the same request type as updateProduct and returns the created ProductDto.
     */
    @POST("products")
    suspend fun createProduct(@Body body: CreateProductRequest): ProductDto

    // ── Shop stats / analytics ────────────────────────────
    @GET("shops/me/analytics")
    suspend fun getShopAnalytics(): ShopAnalyticsDto

    // ── Shop custom domain ────────────────────────────────
    @POST("shops/me/custom-domain")
    suspend fun setCustomDomain(@Body body: SetCustomDomainRequest): ShopDto

    /**
     * A DELETE without a body that still returns the updated ShopDto.
     */
    @DELETE("shops/me/custom-domain")
    suspend fun removeCustomDomain(): ShopDto

    /**
     * Takes no arguments; the shop is picked by the me path and the result is the shop after the
     * check.
     */
    @POST("shops/me/custom-domain/verify")
    suspend fun verifyCustomDomain(): ShopDto

    /**
     * Returns the created ShopDto.
     */
    @POST("shops")
    suspend fun createShop(@Body body: CreateShopRequest): ShopDto

    /**
     * The only call under the public shops path; it takes no arguments and returns a
     * TargetIpResponse.
     */
    @GET("shops/public/custom-domain-target-ip")
    suspend fun getCustomDomainTargetIp(): TargetIpResponse

    // ── Product lookup + stock movements ──────────────────
    @GET("products/lookup/barcode/{code}")
    suspend fun lookupProductByBarcode(@Path("code") code: String): BarcodeLookupResponse

    /**
     * Sends no query parameters, so neither a filter nor a limit reaches the server.
     */
    @GET("stock-movements")
    suspend fun getStockMovements(): ListResponse<StockMovementDto>

    /**
     * Returns the created StockMovementDto.
     */
    @POST("stock-movements")
    suspend fun createStockMovement(@Body body: CreateStockMovementRequest): StockMovementDto

    // ── Customer ledger + payments ────────────────────────
    @GET("customer-balances")
    suspend fun getCustomerBalances(
        @Query("customerId") customerId: String? = null
    ): ListResponse<CustomerBalanceDto>

    /**
     * customerId is required here, while getCustomerBalances accepts null and then omits the
     * parameter, since Retrofit drops null query values.
     */
    @GET("customer-balances/adjustments")
    suspend fun getCustomerBalanceAdjustments(
        @Query("customerId") customerId: String
    ): ListResponse<CustomerBalanceAdjustmentDto>

    /**
     * The path placeholder is named id but is filled from the Kotlin parameter customerId, so the
     * balance is addressed by customer id.
     */
    @POST("customer-balances/{id}/adjust")
    suspend fun adjustCustomerBalance(
        @Path("id") customerId: String,
        @Body body: AdjustCustomerBalanceRequest
    ): CustomerBalanceAdjustmentDto

    /**
     * customerId is non-null, so this list is always filtered to one customer.
     */
    @GET("customer-payments")
    suspend fun getCustomerPayments(
        @Query("customerId") customerId: String
    ): ListResponse<CustomerPaymentDto>

    /**
     * Returns the created CustomerPaymentDto.
     */
    @POST("customer-payments")
    suspend fun createCustomerPayment(@Body body: CreateCustomerPaymentRequest): CustomerPaymentDto

    // ── Promo codes ───────────────────────────────────────
    @GET("promo-codes")
    suspend fun getPromoCodes(): ListResponse<PromoCodeDto>

    /**
     * PromoCodeRequest serves both create and update.
     */
    @POST("promo-codes")
    suspend fun createPromoCode(@Body body: PromoCodeRequest): PromoCodeDto

    /**
     * PATCH sends the full PromoCodeRequest, with the code's id in the path.
     */
    @PATCH("promo-codes/{id}")
    suspend fun updatePromoCode(
        @Path("id") id: String,
        @Body body: PromoCodeRequest
    ): PromoCodeDto

    /**
     * Returns Unit.
     */
    @DELETE("promo-codes/{id}")
    suspend fun deletePromoCode(@Path("id") id: String)

    // ── Wallet / withdrawal flow ─────────────────────────
    @GET("wallet")
    suspend fun getWallet(): WalletDto

    /**
     * The default limit is 50, far below the other list calls, so older entries need a larger
     * value passed in.
     */
    @GET("wallet/transactions")
    suspend fun getWalletTransactions(
        @Query("limit") limit: Int = 50
    ): ListResponse<WalletTransactionDto>

    /**
     * Also defaults to 50 rows.
     */
    @GET("withdrawals")
    suspend fun getWithdrawals(
        @Query("limit") limit: Int = 50
    ): ListResponse<WithdrawalDto>

    /**
     * Starts a withdrawal; the id of the returned WithdrawalDto is what confirm, resend-otp and
     * cancel take as their path segment.
     */
    @POST("withdrawals")
    suspend fun requestWithdrawal(@Body body: RequestWithdrawalRequest): WithdrawalDto

    /**
     * Takes the id from requestWithdrawal plus a ConfirmWithdrawalRequest body, and returns the
     * withdrawal's new state.
     */
    @POST("withdrawals/{id}/confirm")
    suspend fun confirmWithdrawal(
        @Path("id") id: String,
        @Body body: ConfirmWithdrawalRequest
    ): WithdrawalDto

    /**
     * POST with no body; returns the withdrawal as it stands after the re-send.
     */
    @POST("withdrawals/{id}/resend-otp")
    suspend fun resendWithdrawalOtp(@Path("id") id: String): WithdrawalDto

    /**
     * Also a POST with no body, returning the updated withdrawal.
     */
    @POST("withdrawals/{id}/cancel")
    suspend fun cancelWithdrawal(@Path("id") id: String): WithdrawalDto
}
