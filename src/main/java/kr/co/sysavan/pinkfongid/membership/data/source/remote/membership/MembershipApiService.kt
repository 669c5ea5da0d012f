/*
 * Declares the Retrofit endpoints for the membership server: registering in-app receipts, listing
 * owned items and deleting receipts. Each method suspends and returns the parsed response body, so
 * HTTP or parsing failures reach the caller, such as loadRemote, as exceptions. The market name is
 * a path segment in every endpoint, and the package name is one in all but deletion.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.membership

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.response.DeleteOwnedItemsResponse
import kr.co.sysavan.pinkfongid.membership.data.response.OwnedItemResponse
import kr.co.sysavan.pinkfongid.membership.data.response.RegisterResponse

interface MembershipApiService {

    /**
     * Google and Amazon registration share this path and Content-Type and differ only in the
     * receipt type serialized as the body.
     */
    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    @Headers("Content-Type: application/json")
    suspend fun registerGoogleReceipts(
        @HeaderMap requestHeaders: Map<String, String>,
        @Path("market_name") marketName: String,
        @Path("package_name") packageName: String,
        @Body iapReceipts: IAPReceipts.Google,
    ): RegisterResponse

    @POST("/api/iapreceipt/v1/register_iapreceipts/{market_name}/{package_name}")
    @Headers("Content-Type: application/json")
    suspend fun registerAmazonReceipts(
        @HeaderMap requestHeaders: Map<String, String>,
        @Path("market_name") marketName: String,
        @Path("package_name") packageName: String,
        @Body iapReceipts: IAPReceipts.Amazon,
    ): RegisterResponse

    /**
     * show_all defaults to false, so callers that omit it, as BaseMembershipRemote does, send
     * show_all=false.
     */
    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}")
    @Headers("Content-Type: application/json")
    suspend fun getOwnedIAPItems(
        @HeaderMap requestHeaders: Map<String, String>,
        @Path("market_name") marketName: String,
        @Path("package_name") packageName: String,
        @Query("show_all") showAll: Boolean = false,
    ): OwnedItemResponse

    /**
     * Unlike getOwnedIAPItems this variant sends no per-request headers and carries the rg token
     * as a path segment instead.
     */
    @GET("/api/appservice/v1/owned_items/{market_name}/{package_name}/{rg_token}")
    @Headers("Content-Type: application/json")
    suspend fun getOwnedIAPItemsWithRgToken(
        @Path("market_name") marketName: String,
        @Path("package_name") packageName: String,
        @Path("rg_token") rgToken: String,
        @Query("show_all") showAll: Boolean = false,
    ): OwnedItemResponse

    /**
     * Deletion is a GET with its arguments in the query; Retrofit leaves out a query parameter
     * whose value is null, which is how ownerUid can be omitted.
     */
    @GET("/api/iapreceipt/v1/delete_iapreceipts/{market_name}")
    @Headers("Content-Type: application/json")
    suspend fun deleteIapReceipts(
        @Path("market_name") marketName: String,
        @Query("rg_token") rgToken: String,
        @Query("owner_uid") ownerUid: Long?,
    ): DeleteOwnedItemsResponse
}
