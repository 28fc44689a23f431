/*
 * Stores the last page viewed for each PDF URL in private shared preferences, using the URL as the
 * key, and reads it back later.
 */
package com.allalin.pdflibrary.handler

import android.content.Context

class TWXPdfPagesHandler {
    companion object {
        fun getPageNumber(url: String, context: Context): Int {
            val sharedPreferences = context.getSharedPreferences(TWX_PDF_PAGES_PREFERENCES, Context.MODE_PRIVATE)
            // Returns -1 when no page has been stored for this URL.
            return sharedPreferences.getInt(url, -1)
        }

        fun includePageStatus(url: String, page: Int, context: Context) {
            context.getSharedPreferences(TWX_PDF_PAGES_PREFERENCES, Context.MODE_PRIVATE).edit().let {
                it.putInt(url, page)
                // apply writes to disk in the background. A getPageNumber call right after it in
                // the same process already sees the new page.
                it.apply()
            }
        }

        private const val TWX_PDF_PAGES_PREFERENCES: String = "pdfPages"
    }
}
