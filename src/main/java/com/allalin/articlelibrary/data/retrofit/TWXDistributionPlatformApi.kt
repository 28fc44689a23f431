/*
 * Describes the distribution platform's HTTP calls for Retrofit. GET calls take the base values as
 * a query map and POST calls as form fields, alongside their own fields. configuration and
 * resources are conditional GETs answered 304 when the sent ETag still matches; resources and
 * downloadSearchDb stream their bodies to files. search and downloadSearchDb name the app in their
 * path, so they suit a client whose base is the platform's root.
 */
package com.allalin.articlelibrary.data.retrofit

import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.retrofit.model.SearchModel
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * The distribution platform's calls. The app's calls are relative to TWXRetrofitBase.getApi(appId),
 * the search calls to the platform's address.
 */
interface TWXDistributionPlatformApi {

    /**
     * A null etag leaves out If-None-Match, which asks for the full configuration.
     */
    @GET("configuration")
    fun configuration(@Header("If-None-Match") etag: String?, @QueryMap values: Map<String, String>,
                      @Query("entitlement_token") token: String?): Call<ResponseBody>?

    @Streaming
    @GET("resources")
    fun resources(@Header("If-None-Match") etag: String?, @QueryMap values: Map<String, String>): Call<ResponseBody>?

    @GET("items/{itemId}/download-url")
    fun uriForDownload(@Path("itemId") itemId: String, @QueryMap values: Map<String, String>): Call<ResponseBody>?

    @FormUrlEncoded
    @POST("push-token")
    fun registerPushToken(@FieldMap values: Map<String, String>, @Field("token") token: String,
                          @Field("project_id") projectId: String?, @Field("bundle_id") bundleId: String?): Call<RegisterModel>?

    @FormUrlEncoded
    @POST("test-device")
    fun registerTestDevice(@FieldMap values: Map<String, String>, @Field("project_id") projectId: String?): Call<RegisterModel>?

    @FormUrlEncoded
    @POST("purchases")
    fun purchase(@FieldMap values: Map<String, String>, @Field("purchases") purchases: String,
                 @Field("project_id") projectId: String?, @Field("app_key") appKey: String?): Call<Void>?

    @FormUrlEncoded
    @POST("report-problem")
    fun reportAProblem(@FieldMap values: Map<String, String>, @Field("email") email: String?,
                       @Field("description") description: String?, @Field("support_id") supportId: String?): Call<Void>?

    @GET("apps/{projectId}/search")
    fun search(@Path("projectId") projectId: String?, @Query("q") q: String?, @Query("device_type") deviceType: String?): Call<SearchModel>?

    @Streaming
    @GET("apps/{projectId}/search-db")
    fun downloadSearchDb(@Path("projectId") projectId: String?, @QueryMap parameters: Map<String, String>?): Call<ResponseBody>?
}
