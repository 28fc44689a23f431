package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.room.RoomExecutor
import com.allalin.articlelibrary.data.room.TWXDatabase
import needle.Needle
import okhttp3.Response

/**
 * Stores the token that a sign-in returned, then reports the sign-in's success on the main thread.
 */
internal class SignInTokenWriter(val signIn: SignInRunnable, val token: String, private val response: Response) : RoomExecutor {

    override fun execute(database: TWXDatabase) {
        TokenDatabaseTask(this, database).run()
        Needle.onMainThread().execute { signIn.callback.onResponse(response.code(), response.body()) }
    }
}
