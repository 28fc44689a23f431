/*
 * Builds the Retrofit and OkHttp pieces for calls to the distribution platform. Companion helpers
 * supply the shared Gson, a User-Agent cached after its first build, the base values, plain GET
 * and POST requests and the error text of failed responses. getDistributionApi and getSearchApi
 * build a new Retrofit on each call with one of two base addresses, and TWXCallback turns Retrofit
 * results into TWXRetroCallback calls.
 */
package com.allalin.articlelibrary.data.retrofit.base

import android.content.Context
import android.os.Build
import com.allalin.articlelibrary.data.retrofit.TWXDistributionPlatformApi
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.google.gson.GsonBuilder
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Locale

/**
 * What every call to the distribution platform shares: its address (TWXReaderSettings.apiUrl),
 * the values that tell it which device and app ask, and the conversion of its answers.
 */
open class TWXRetrofitBase {

    companion object {
        /**
         * XXX writes the zone as an offset such as "+01:00", or "Z" for UTC.
         */
        const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX"

        /**
         * Shared by every Retrofit built here, so all JSON dates are read and written in
         * DATE_FORMAT.
         */
        @JvmStatic
        val gson = GsonBuilder().setDateFormat(DATE_FORMAT).create()!!

        /**
         * Stays null until getUserAgent runs with a context; getRequest sends a User-Agent only
         * after that.
         */
        private var userAgent: String? = null

        /**
         * The address of the app's calls, ending in "/".
         */
        @JvmStatic
        fun getApi(appId: String): String = TWXReaderSettings.apiUrl() + "apps/" + appId + "/"

        @JvmStatic
        fun getUserAgent(context: Context): String {
            // Built once, as "appId/version (Android release; model)", then reused.
            return userAgent ?: String.format(Locale.ENGLISH, "%s/%s (Android %s; %s)",
                    TWXReaderSettings.appIdentifier(context), TWXReaderSettings.appVersion(context),
                    Build.VERSION.RELEASE, TWXDeviceKit.twxDeviceModel()).also { userAgent = it }
        }

        /**
         * The device and app values that every call sends.
         */
        @JvmStatic
        fun getBaseValues(context: Context?): Map<String, String> {
            val values = HashMap<String, String>()
            // Without a context, only the first five keys are sent.
            values["platform"] = "android"
            values["os_version"] = Build.VERSION.RELEASE ?: ""
            values["device_model"] = TWXDeviceKit.twxDeviceModel()
            values["language"] = Locale.getDefault().language
            values["app_key"] = TWXReaderSettings.applicationId()
            if (context != null) {
                values["app_id"] = TWXReaderSettings.appIdentifier(context)
                values["app_version"] = TWXReaderSettings.appVersion(context)
                // A missing UUID is sent as an empty value rather than left out.
                values["uuid"] = TWXDeviceKit.getUUID(context) ?: ""
                values["device_type"] = TWXDeviceKit.twxDeviceType(context)
            }
            return values
        }

        /**
         * A POST of form fields, or of a JSON body when one is given.
         */
        @JvmStatic
        fun postRequest(context: Context?, url: String, fields: Map<String, String>?, body: String?): Request {
            // A JSON body takes precedence, and fields are then ignored.
            val requestBody: RequestBody = if (body != null) {
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body)
            } else {
                val form = FormBody.Builder()
                fields?.forEach { (key, value) -> form.add(key, value) }
                form.build()
            }
            val builder = Request.Builder().url(url).post(requestBody)
            // Without a context the request carries no User-Agent.
            if (context != null) {
                builder.header("User-Agent", getUserAgent(context))
            }
            return builder.build()
        }

        @JvmStatic
        fun getRequest(url: String, params: Map<String, String>?): Request.Builder {
            // HttpUrl.get throws IllegalArgumentException for a malformed url.
            val httpUrl = HttpUrl.get(url).newBuilder()
            // addQueryParameter encodes each key and value.
            params?.forEach { (key, value) -> httpUrl.addQueryParameter(key, value) }
            val builder = Request.Builder().url(httpUrl.build()).get()
            userAgent?.let { builder.header("User-Agent", it) }
            return builder
        }

        private fun retrofit(context: Context?, baseUrl: String, followRedirects: Boolean): Retrofit {
            // Without a context a bare OkHttp builder is used, with no interceptor.
            val client = if (context != null) TWXHttpKit.getOkHttpClient(context, followRedirects, true) else OkHttpClient.Builder()
            if (context != null) {
                val agent = getUserAgent(context)
                // Sets the User-Agent on every request this client sends, replacing any earlier
                // value.
                client.addInterceptor { chain -> chain.proceed(chain.request().newBuilder().header("User-Agent", agent).build()) }
            }
            return Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .build()
        }

        /**
         * The server's error text: {"error": ...} in the body, else the status line.
         */
        @JvmStatic
        fun errorMessage(response: Response<*>): String {
            // string() consumes the error body; a failed read gives null.
            val text = try {
                response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            return try {
                // A null text, non-JSON text or a missing "error" key all fall back to the status
                // line, e.g. "HTTP 404 Not Found".
                JSONObject(text!!).getString("error")
            } catch (e: Exception) {
                "HTTP " + response.code() + " " + response.message()
            }
        }
    }

    /**
     * The base is getApi(id), so relative paths such as "configuration" resolve under
     * "apps/<id>/".
     */
    fun getDistributionApi(context: Context?, id: String, followRedirects: Boolean): TWXDistributionPlatformApi? {
        return retrofit(context, getApi(id), followRedirects).create(TWXDistributionPlatformApi::class.java)
    }

    /**
     * The base is the platform's root, where search and downloadSearchDb build
     * "apps/{projectId}/..." themselves.
     */
    fun getSearchApi(context: Context?): TWXDistributionPlatformApi {
        return retrofit(context, TWXReaderSettings.apiUrl(), true).create(TWXDistributionPlatformApi::class.java)
    }

    /**
     * For answers that are streamed to a file rather than read whole.
     */
    fun getSearchBufferedApi(context: Context?): TWXDistributionPlatformApi {
        // Gives the same client as getSearchApi; streaming comes from the @Streaming annotation on
        // each method.
        return getSearchApi(context)
    }

    /**
     * Hands a call's result to a TWXRetroCallback: the body of a successful response, else the
     * server's error text as a failure.
     */
    open class TWXCallback<T>(private val callback: TWXRetroCallback<T>?) : Callback<T> {

        /**
         * Any non-2xx status becomes onFailure with the server's text; a null callback drops the
         * result.
         */
        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                callback?.onResponse(response.code(), response.body())
            } else {
                callback?.onFailure(RuntimeException(errorMessage(response)))
            }
        }

        /**
         * Network and conversion errors reach the callback unchanged.
         */
        override fun onFailure(call: Call<T>, t: Throwable) {
            callback?.onFailure(t)
        }
    }
}
