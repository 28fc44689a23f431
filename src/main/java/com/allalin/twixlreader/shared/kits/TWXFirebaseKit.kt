/*
 * Runs Firebase setup at app startup. It initializes FirebaseApp, subscribes to the news topic and
 * enables auto-init. It then fetches the instance token asynchronously and registers it through
 * RegisterCalls, logging whether sending it succeeded. performStartupTasks is the only public
 * entry point.
 */
package com.allalin.twixlreader.shared.kits

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger

object TWXFirebaseKit {

    private fun registerAppId(context: Context) {
        // The catch covers only the synchronous setup calls; the token result arrives later
        // through the success listener, outside this try.
        try{
            // This must run before the FirebaseMessaging and FirebaseInstanceId singletons are
            // used below.
            FirebaseApp.initializeApp(context)
            FirebaseMessaging.getInstance().subscribeToTopic("news")
            FirebaseMessaging.getInstance().setAutoInitEnabled(true)
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener { instanceIdResult ->
                TWXLogger.info("FIREBASE INSTANCE ID: " + instanceIdResult.id)
                TWXLogger.info("FIREBASE INSTANCE TOKEN RECEIVED")

                // The messaging service's onNewToken may also send this same token, so the backend
                // can receive it twice.
                RegisterCalls.register(context, TWXReaderSettings.applicationId(), instanceIdResult.token, object : TWXRetroCallback<RegisterModel>() {
                    override fun onFailure(t: Throwable) {
                        TWXLogger.info("FAILED TO SEND THE NOTIFICATION TOKEN")
                    }

                    override fun onResponse(code: Int, body: RegisterModel?) {
                        TWXLogger.info("SUCCESSFULLY SEND THE NOTIFICATION TOKEN")
                    }
                })
            }
        }catch (e:Exception){
            TWXLogger.error(e)
        }
    }

    fun performStartupTasks(context: Context) {
        registerAppId(context)
    }
}
