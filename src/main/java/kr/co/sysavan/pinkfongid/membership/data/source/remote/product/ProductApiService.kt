/*
 * Declares the Retrofit endpoints for fetching product pages. Both calls send the same
 * Authorization header and query parameters, and they differ only in path and response shape: v2
 * returns Ptv pages and v3 returns Interactive pages.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.product

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Query

import kr.co.sysavan.pinkfongid.membership.data.response.ProductPageResponse

internal interface ProductApiService {

    /**
     * As a suspend function returning the body type, Retrofit throws HttpException on a non-2xx
     * response instead of returning a value.
     */
    @GET("/api/v2/products")
    @Headers("Content-Type: application/json")
    suspend fun fetchPtvProducts(
        @Header("Authorization") authorization: String,
        @Query("rg_token") rgToken: String,
        @Query("status") status: String,
        @Query("app_identifier") appIdentifier: String,
        @Query("market") market: String,
        @Query("lang") lang: String,
    ): ProductPageResponse.Ptv

    /**
     * Callers such as InteractiveProductRemoteImpl catch whatever this throws and turn it into a
     * failed Result.
     */
    @GET("/api/v3/products")
    @Headers("Content-Type: application/json")
    suspend fun fetchInteractiveProducts(
        @Header("Authorization") authorization: String,
        @Query("rg_token") rgToken: String,
        @Query("status") status: String,
        @Query("app_identifier") appIdentifier: String,
        @Query("market") market: String,
        @Query("lang") lang: String,
    ): ProductPageResponse.Interactive
}
