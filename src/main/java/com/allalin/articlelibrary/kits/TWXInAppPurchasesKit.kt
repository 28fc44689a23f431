package com.allalin.articlelibrary.kits

import android.app.Activity
import android.content.Context
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import kotlin.jvm.JvmStatic

object TWXInAppPurchasesKit {

    /**
     * The store's test product, which debug builds buy instead of the real ones.
     */
    private const val DEBUG_PRODUCT_IDENTIFIER = "android.test.purchased"

    private var context: Context? = null

    @JvmStatic
    fun performStartupTasks(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Outside debug mode, a test purchase made while debugging no longer counts as bought.
     */
    @JvmStatic
    fun deleteDebugPurchases() {
        val context = context ?: return
        if (!TWXDebugKit.isDebugMode()) {
            TWXPreferences.unregisterPurchase(DEBUG_PRODUCT_IDENTIFIER, context)
        }
    }

    @JvmStatic
    fun shouldSimulateInAppPurchases(activity: Activity): Boolean = TWXDebugKit.isDebugMode()
}
