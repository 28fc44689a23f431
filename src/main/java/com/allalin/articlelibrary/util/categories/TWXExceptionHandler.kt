package com.allalin.articlelibrary.util.categories

import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlin.jvm.JvmStatic

object TWXExceptionHandler {

    private var installed = false

    /**
     * Logs an exception that nothing caught to the app's log before the default handler ends the
     * process.
     */
    @JvmStatic
    fun init(name: String) {
        if (installed) {
            return
        }
        installed = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                TWXLogger.error("$name: uncaught in ${thread.name}: ${throwable.stackTraceToString()}")
            } finally {
                previous?.uncaughtException(thread, throwable)
            }
        }
    }
}
