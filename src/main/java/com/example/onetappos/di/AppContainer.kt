/*
 * Builds the app's shared networking objects and repositories, each created only on first access
 * through a lazy delegate. One SessionRepository is given to an AuthInterceptor, which sits on the
 * main OkHttp client behind the Retrofit instance that creates SalesRouteApi. Every repository
 * except CloudinaryRepository takes that API. Cloudinary calls go through a second Retrofit
 * instance with a plain client, and both Retrofit instances decode with the same Json settings.
 */
package com.example.onetappos.di

import android.content.Context
import com.example.onetappos.BuildConfig
import com.example.onetappos.data.AuthRepository
import com.example.onetappos.data.CategoriesRepository
import com.example.onetappos.data.CloudinaryRepository
import com.example.onetappos.data.CustomerBalancesRepository
import com.example.onetappos.data.ExpensesRepository
import com.example.onetappos.data.OrdersRepository
import com.example.onetappos.data.OrganizationRepository
import com.example.onetappos.data.ProductsRepository
import com.example.onetappos.data.PromoCodesRepository
import com.example.onetappos.data.SalesRepository
import com.example.onetappos.data.SessionRepository
import com.example.onetappos.data.ShopRepository
import com.example.onetappos.data.StatsRepository
import com.example.onetappos.data.StockLocationsRepository
import com.example.onetappos.data.StockMovementsRepository
import com.example.onetappos.data.StockRepository
import com.example.onetappos.data.UnitsRepository
import com.example.onetappos.data.UsersRepository
import com.example.onetappos.data.WalletRepository
import com.example.onetappos.data.remote.AuthInterceptor
import com.example.onetappos.data.remote.CloudinaryApi
import com.example.onetappos.data.remote.SalesRouteApi
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit

private const val BASE_URL = BuildConfig.BASE_URL

/** Cloudinary API base — no auth header needed. Both URLs are build settings (pom.xml). */
private const val CLOUDINARY_BASE_URL = BuildConfig.CLOUDINARY_BASE_URL

/**
 * Manual DI container, held by [OnetapPosApplication].
 */
class AppContainer(context: Context) {

    /**
     * Keeps the application context rather than the one passed in, so a container that lives as
     * long as the application does not hold on to an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * ignoreUnknownKeys lets responses carry fields the models lack without failing to decode, and
     * encodeDefaults still writes properties left at their default values into request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Public, and the same instance is handed to both AuthInterceptor and AuthRepository.
     */
    val sessionRepository: SessionRepository by lazy {
        SessionRepository(appContext)
    }

    private val authInterceptor: AuthInterceptor by lazy {
        AuthInterceptor(sessionRepository)
    }

    /**
     * Interceptors run in the order added, so the logging interceptor sees each request after
     * authInterceptor has handled it.
     */
    private val okHttpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)

        // BODY level logs full headers and bodies, so it is added only in debug builds.
        if (BuildConfig.DEBUG) {
            builder.addInterceptor(
                HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BODY
                }
            )
        }

        builder.build()
    }

    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so a bad BASE_URL throws
     * here on first use of api.
     */
    private val retrofit: Retrofit by lazy {
        val contentType = "application/json".toMediaType()
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
    }

    /**
     * The first read of api sets off the whole chain: retrofit, then okHttpClient, then
     * authInterceptor, then sessionRepository.
     */
    val api: SalesRouteApi by lazy {
        retrofit.create(SalesRouteApi::class.java)
    }

    // ── Cloudinary (no auth interceptor) ──────────────────────────
    private val cloudinaryRetrofit: Retrofit by lazy {
        val contentType = "application/json".toMediaType()
        // Built on its own bare client, so Cloudinary requests never pass through authInterceptor.
        Retrofit.Builder()
            .baseUrl(CLOUDINARY_BASE_URL)
            .client(OkHttpClient.Builder().build()) // no auth, no logging
            .addConverterFactory(json.asConverterFactory(contentType))
            .build()
    }

    val cloudinaryApi: CloudinaryApi by lazy {
        cloudinaryRetrofit.create(CloudinaryApi::class.java)
    }

    // ── Repositories ──────────────────────────────────────────────
    val authRepository: AuthRepository by lazy {
        // The only repository here that gets sessionRepository along with the API.
        AuthRepository(api, sessionRepository)
    }

    val stockRepository: StockRepository by lazy {
        StockRepository(api)
    }

    val categoriesRepository: CategoriesRepository by lazy {
        CategoriesRepository(api)
    }

    val salesRepository: SalesRepository by lazy {
        SalesRepository(api)
    }

    val productsRepository: ProductsRepository by lazy {
        ProductsRepository(api)
    }

    val unitsRepository: UnitsRepository by lazy {
        UnitsRepository(api)
    }

    val usersRepository: UsersRepository by lazy {
        UsersRepository(api)
    }

    val cloudinaryRepository: CloudinaryRepository by lazy {
        // The only consumer of cloudinaryApi, so the Cloudinary Retrofit is not built until this
        // repository is first read.
        CloudinaryRepository(cloudinaryApi)
    }

    val stockLocationsRepository: StockLocationsRepository by lazy {
        StockLocationsRepository(api)
    }

    val stockMovementsRepository: StockMovementsRepository by lazy {
        StockMovementsRepository(api)
    }

    val expensesRepository: ExpensesRepository by lazy {
        ExpensesRepository(api)
    }

    val customerBalancesRepository: CustomerBalancesRepository by lazy {
        CustomerBalancesRepository(api)
    }

    val statsRepository: StatsRepository by lazy {
        StatsRepository(api)
    }

    val organizationRepository: OrganizationRepository by lazy {
        OrganizationRepository(api)
    }

    val walletRepository: WalletRepository by lazy {
        WalletRepository(api)
    }

    val shopRepository: ShopRepository by lazy {
        ShopRepository(api)
    }

    val promoCodesRepository: PromoCodesRepository by lazy {
        PromoCodesRepository(api)
    }

    val ordersRepository: OrdersRepository by lazy {
        OrdersRepository(api)
    }
}
