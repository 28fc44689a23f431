/*
 * Compares moments against the device clock, in whole seconds or milliseconds; a date equal to now
 * is not later.
 */
package com.allalin.articlelibrary.kits

import java.util.Date
import kotlin.jvm.JvmStatic

object TWXDateKit {

    /**
     * Seconds since 1970-01-01 UTC.
     */
    @JvmStatic
    fun getUnixTimestamp(): Long = System.currentTimeMillis() / 1000

    @JvmStatic
    fun isDatetimeGreaterThanCurrentDatetime(date: Date): Boolean = date.time > System.currentTimeMillis()
}
