package com.allalin.articlelibrary

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.standin.PlatformStandIn
import com.android.billingclient.api.Purchase
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The host's part for the tests and the start command: the platform's stand-in, the launcher
 * started as a user opens the app, and the screens it starts, each run until it settles.
 */
class ReaderTestHost : AutoCloseable {
    val platform: PlatformStandIn = PlatformStandIn.start()
    val app = RuntimeEnvironment.getApplication()

    init {
        resetProcess()
        System.setProperty("reader.apiUrl", platform.url())
    }

    /**
     * Runs the main looper, its clock going with real time so that frames are drawn and delayed
     * work runs, with the app's background work, until the condition holds.
     */
    fun settle(seconds: Int = 20, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return true
            Thread.sleep(20)
        }
        return until()
    }

    /**
     * The next screen the app started, or null.
     */
    fun nextStarted(seconds: Int = 20): Intent? {
        var next: Intent? = null
        settle(seconds) { next = shadowOf(app).nextStartedActivity; next != null }
        return next
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T =
            Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    fun launch(intent: Intent = Intent(app, TWXProjectActivity::class.java)): TWXProjectActivity = open(intent)

    /**
     * The store's part when the reader buys the product: the app registers the purchase with the platform.
     */
    fun buy(product: String) {
        var result: Any? = null
        val purchase = Purchase("""{"productId":"$product","purchaseTime":1,"purchaseState":0}""", "signature")
        PurchaseCalls.purchase(app, database { it.projectsDao().getById(TWXReaderSettings.applicationId())!! }, listOf(purchase), object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) {
                result = code
            }

            override fun onFailure(t: Throwable?) {
                result = t
            }
        })
        settle { result != null }
        check(result == 200) { "purchase: $result" }
    }

    /**
     * The database outside the main thread, as the app's own tasks use it.
     */
    fun <T> database(block: (TWXDatabase) -> T): T =
            Executors.newSingleThreadExecutor().submit(Callable { block(TWXDatabaseHelper.getDatabase(app)!!) }).get()

    override fun close() {
        platform.close()
        System.clearProperty("reader.apiUrl")
        System.clearProperty("reader.applicationId")
        resetProcess()
    }

    /**
     * Each test has an application of its own, so what the app keeps for its process goes.
     */
    private fun resetProcess() {
        TWXDatabaseHelper.closeDatabase()
        for ((owner, field) in listOf(TWXDownloadManager::class.java to "jobManager", TWXDatabaseHelper::class.java to "db",
                TWXTasks::class.java to "hasAlreadyRun", TWXAnalyticsService::class.java to "instance")) {
            val declared = owner.getDeclaredField(field)
            declared.isAccessible = true
            // The service's periodic dispatch would send an earlier test's rows to this test's platform.
            (declared.get(null) as? TWXAnalyticsService)?.setAnalyticsCollectionEnabled(false)
            declared.set(null, if (declared.type == Boolean::class.javaPrimitiveType) false else null)
        }
    }
}
