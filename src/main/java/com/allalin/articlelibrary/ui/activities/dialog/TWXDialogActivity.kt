/*
 * intent() packs an index, a tag, the parcelables and any extra args into one Intent. onCreate
 * reads the parcelables back into fields and shows the fragment at that index only on first
 * creation. show() builds each fragment by class name through the fragment factory, gives it the
 * extras plus the project, collection and item, and replaces the container's content. Menu, back
 * and permission results go to whichever TWXBaseFragment is in the container.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXBaseFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXPaywallFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXReportAProblemFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXSettingsFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXWebViewFragment
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

/**
 * Hosts the settings, report a problem, sign-in, paywall and web page fragments by index
 * (TWXFragmentSwitcher); back returns to the fragment that switched, then closes the screen.
 */
class TWXDialogActivity : TWXBaseActivity(), TWXFragmentSwitcher {

    companion object {
        // By index (3 has none). The sign-in fragment is made by its name, as it is built with TWXNavigator.
        private val FRAGMENTS = arrayOf(TWXSettingsFragment::class.java.name, TWXReportAProblemFragment::class.java.name,
                "com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXEntitlementsFragment", null,
                TWXPaywallFragment::class.java.name, TWXWebViewFragment::class.java.name)

        /**
         * Opens the fragment at fragmentIndex; project, collection and item and the extra args
         * (e.g. "paywall_type", "url.webview") reach it as its arguments.
         */
        @JvmStatic
        @JvmOverloads
        fun intent(context: Context, fragmentIndex: Int, tag: String, project: TWXProject?, collection: TWXCollection? = null,
                   item: TWXContentItem? = null, args: Bundle? = null): Intent {
            val intent = Intent(context, TWXDialogActivity::class.java)
                    .putExtra("fragment.index", fragmentIndex)
                    .putExtra("fragment.tag", tag)
                    .putExtra("project", project)
                    .putExtra("collection", collection)
                    .putExtra("contentItem", item)
            // The keys in args join the same extras, so a key such as "project" in args would
            // overwrite the one set above.
            if (args != null) intent.putExtras(args)
            return intent
        }
    }

    private var contentItem: TWXContentItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog)
        // These are read before configureWithProject so it gets the project; show passes them to
        // the fragment again.
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")
        contentItem = intent.getParcelableExtra("contentItem")
        configureWithProject(project, true, null)
        // After a re-creation the fragment manager restores the fragment, so showing again would
        // replace it with a new one.
        if (savedInstanceState == null) {
            show(intent.getIntExtra("fragment.index", 0), intent.getStringExtra("fragment.tag") ?: "", intent.extras, false)
        }
    }

    override fun switchFragment(index: Int, tag: String, bundle: Bundle?) {
        show(index, tag, bundle, true)
    }

    private fun show(index: Int, tag: String, bundle: Bundle?, addToBackStack: Boolean) {
        // Bundle makes a copy, so the puts below leave the caller's bundle unchanged.
        val args = Bundle(bundle ?: Bundle())
        // The screen's own project, collection and item always win over the same keys in bundle.
        args.putParcelable("project", project)
        args.putParcelable("collection", collection)
        args.putParcelable("contentItem", contentItem)
        // FRAGMENTS[index] must hold a name, so index 3 or any index outside the array cannot
        // build a fragment; e.g. index 4 builds TWXPaywallFragment.
        val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, FRAGMENTS[index]!!)
        fragment.arguments = args
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.dialog_container, fragment, tag)
        // The tag names both the fragment and its back stack entry.
        if (addToBackStack) transaction.addToBackStack(tag)
        transaction.commit()
    }

    override fun updateTitle(title: String) {
        configureWithProject(project, true, title)
    }

    private fun currentFragment(): TWXBaseFragment? = supportFragmentManager.findFragmentById(R.id.dialog_container) as? TWXBaseFragment

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up acts as back, so the current fragment gets the first chance at it.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        // The fragment answers first; the activity's own handling runs only when it returns false
        // or no TWXBaseFragment is shown.
        return currentFragment()?.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item)
    }

    // 203: the storage permission that the settings' exports asked for (below Android R).
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant counts; an empty result counts as denied.
        if (requestCode == 203) {
            (currentFragment() as? TWXSettingsFragment)?.viewModel?.onStoragePermissionResult(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        }
    }

    override fun onDatabaseError(e: Exception?) {
        TWXAlerter.showError(e?.message, this)
    }

    override fun onBackPressed() {
        // The fragment may consume back; otherwise the back stack pops or the screen closes.
        if (currentFragment()?.onBackPressed() != true) super.onBackPressed()
    }
}
