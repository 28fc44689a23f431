package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity
import android.net.Uri
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import needle.Needle
import okhttp3.ResponseBody

/**
 * Sign-in at the project's entitlements server.
 */
object LoginCalls : TWXRetrofitBase() {

    /**
     * Sends the sign-in form's values (the uri's query) off the main thread; a new token is
     * stored with the project before the callback hears of success.
     */
    @JvmStatic
    fun signIn(activity: Activity?, project: TWXProject, collection: TWXCollection?, uri: Uri, callback: TWXRetroCallback<Any?>) {
        val forward = object : TWXRetroCallback<ResponseBody?>() {
            override fun onResponse(code: Int, body: ResponseBody?) {
                callback.onResponse(code, body)
            }

            override fun onFailure(t: Throwable?) {
                callback.onFailure(t)
            }
        }
        Needle.onBackgroundThread().execute(SignInRunnable(activity!!.applicationContext, uri, project, collection, forward))
    }
}
