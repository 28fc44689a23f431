/*
 * Calls the search service. It can download a search database, or run a query either through the
 * callback or by blocking the caller. The synchronous methods use execute, which blocks the
 * calling thread and throws IOException on network failure.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.model.SearchModel
import java.io.IOException
import kotlin.jvm.JvmStatic
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * Search calls.
 */
object SearchCalls : TWXRetrofitBase() {

    @JvmStatic
    @Throws(IOException::class)
    fun downloadSearchDb(context: Context?, projectId: String?, parameters: Map<String, String>?): Response<ResponseBody> {
        // The download uses the buffered search API. The caller must close the returned
        // ResponseBody.
        val api = getSearchBufferedApi(context)
        val call: Call<ResponseBody> = api.downloadSearchDb(projectId, parameters)!!
        return call.execute()
    }

    @JvmStatic
    fun searchAsync(context: Context?, projectId: String?, q: String?, deviceType: String?, callback: TWXRetroCallback<SearchModel>?) {
        val searchApi = getSearchApi(context)
        val call: Call<SearchModel> = searchApi.search(projectId, q, deviceType)!!
        call.enqueue(TWXRetrofitBase.TWXCallback<SearchModel>(callback))
    }

    @JvmStatic
    @Throws(IOException::class)
    fun searchSync(context: Context?, projectId: String?, q: String?, deviceType: String?): SearchModel? {
        val searchApi = getSearchApi(context)
        val call: Call<SearchModel> = searchApi.search(projectId, q, deviceType)!!
        // A non-2xx response has no body here, so it returns null instead of throwing.
        return call.execute().body()
    }

}
