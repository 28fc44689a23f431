/*
 * Returns a preconfigured OkHttp builder, which the caller can extend before build(), with
 * 30-second connect and 60-second read timeouts. One flag covers both plain and HTTPS redirects.
 * Reachability is delegated to TWXUtil.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import com.allalin.articlelibrary.ui.detail.article.util.TWXUtil
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

object TWXHttpKit {

    @JvmStatic
    fun getOkHttpClient(context: Context, followRedirects: Boolean, retryOnConnectionFailure: Boolean): OkHttpClient.Builder {
        return OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(followRedirects)
                .followSslRedirects(followRedirects)
                .retryOnConnectionFailure(retryOnConnectionFailure)
    }

    @JvmStatic
    fun isReachable(context: Context): Boolean = TWXUtil.hasNetworkConnection(context)
}
