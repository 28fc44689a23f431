/*
 * Wraps an incoming Firebase message, reading four keys from its data payload into read-only
 * properties at construction, and downloads the attachment image on demand with an OkHttp client
 * from TWXHttpKit, for the messaging service to build a notification from.
 */
package com.allalin.twixlreader.notifications

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.firebase.messaging.RemoteMessage
import com.allalin.articlelibrary.kits.TWXHttpKit

import java.io.IOException

import okhttp3.Request

class Notification constructor(message: RemoteMessage) {

    private val data: Map<String, String>?

    val title: String?
    val description: String?
    val attachmentURL: String?
    val linkURL: String?

    init {
        data = message.data
        title = getStringWithName("alert")
        description = getStringWithName("description")
        attachmentURL = getStringWithName("attachment-url")
        linkURL = getStringWithName("link-url")
    }

    private fun getStringWithName(name: String): String? {
        // An absent key, or a null map, yields an empty string instead of null, so callers can
        // test every field with a single emptiness check.
        return if (data != null && data.containsKey(name)) data[name] else ""
    }

    /**
     * Makes a blocking HTTP call, so it must run off the main thread; the image is decoded
     * straight from the response stream before the body is closed.
     */
    @Throws(IOException::class)
    fun getAttachment(ctx: Context?): Bitmap {
        val client = TWXHttpKit.getOkHttpClient(ctx!!, true, true).build()
        val request = Request.Builder().url(attachmentURL!!).build()
        val response = client.newCall(request).execute()
        val result = BitmapFactory.decodeStream(response.body()!!.byteStream())
        response.body()!!.close()
        return result
    }

}
