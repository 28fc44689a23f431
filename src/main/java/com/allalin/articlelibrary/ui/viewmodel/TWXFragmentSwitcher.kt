package com.allalin.articlelibrary.ui.viewmodel

import android.os.Bundle

/**
 * The screen that hosts the dialog fragments (TWXDialogActivity). Indexes: 0 settings, 1 report a
 * problem, 2 sign-in (entitlements), 4 paywall, 5 web page.
 */
interface TWXFragmentSwitcher {
    fun switchFragment(index: Int, tag: String, bundle: Bundle?)
    fun updateTitle(title: String)
}
