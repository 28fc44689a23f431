/*
 * Reports debug and developer mode as set in TWXReaderSettings, for kits that check them.
 */
package com.allalin.articlelibrary.kits

import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import kotlin.jvm.JvmStatic

object TWXDebugKit {

    @JvmStatic
    fun isDebugMode(): Boolean = TWXReaderSettings.isDebugMode()

    @JvmStatic
    fun isDeveloperMode(): Boolean = TWXReaderSettings.isDeveloperMode()
}
