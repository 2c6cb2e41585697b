/*
 * Declares the back end's HTTP calls as Retrofit suspend functions and provides one app-wide
 * instance through Hilt. Countries, products, promotions and fast recharges are GETs keyed by an
 * iso code in the path, and sign-in posts a form. A suspend call throws on network errors and on
 * non-2xx answers, and callers catch these.
 */
package com.veltaria.retrofit

import android.content.Context
import com.hablacuba.ui.R
import com.veltaria.model.CountryCodeClass
import com.veltaria.model.Product
import com.veltaria.model.ProductsPerCountry
import com.veltaria.model.PromotionClass
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The back end. */
interface ApiCallsRef {
    /**
     * The paths have no leading slash, so they resolve under the path of the base URL, which
     * Retrofit requires to end in a slash.
     */
    @GET("countries")
    suspend fun getCountries(): List<CountryCodeClass>

    @GET("products/{iso}")
    suspend fun getProducts(@Path("iso") isoCode: String): ProductsPerCountry

    @GET("promotions/{iso}")
    suspend fun getPromotions(@Path("iso") isoCode: String): List<PromotionClass>

    @GET("fastrecharges/{iso}")
    suspend fun getFastRecharges(@Path("iso") isoCode: String): List<Product>

    /** Answers {"token": ...}. */
    @FormUrlEncoded
    @POST("signin")
    suspend fun signIn(@Field("email") email: String, @Field("password") password: String): Map<String, String>
}

/**
 * Installed in the singleton component, so the base_url resource is read once and every caller
 * shares one client.
 */
@Module
@InstallIn(SingletonComponent::class)
object ApiModule {
    /** The base URL is the string resource base_url. */
    @Provides
    @Singleton
    fun provideApiCalls(@ApplicationContext context: Context): ApiCallsRef = Retrofit.Builder()
        .baseUrl(context.getString(R.string.base_url))
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiCallsRef::class.java)
}
