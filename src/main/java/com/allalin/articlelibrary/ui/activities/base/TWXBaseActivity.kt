/*
 * An abstract base activity for reader screens. It runs startup tasks, centers toolbar children,
 * and installs menu buttons through TWXActivityKit while keeping the latest menu in optionsMenu.
 * It also fades menu icon tints between grey and the project's nav bar color. onPause hands the
 * application a callback that runs background tasks, and onResume stops that timer and runs
 * foreground tasks if the application reports it was in the background. Web view geolocation
 * requests wait by origin for the fine location permission answer, and drawer events are funneled
 * into two overridable hooks.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.Manifest
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.ArrayMap
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.webkit.GeolocationPermissions
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.customview.widget.ViewDragHelper
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.RoomExceptionListener
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.pageslibrary.views.webview.TWXWebView

abstract class TWXBaseActivity : AppCompatActivity(), RoomExceptionListener, TWXWebView.TWXGeoPermissionListener, DrawerLayout.DrawerListener {

    companion object {
        /**
         * The "off" end of every tint animation in the menu enable methods; the "on" end is the
         * nav bar tint.
         */
        protected const val COLOR_DISABLED = Color.GRAY
    }

    /**
     * Renaming the generated accessors to collection keeps them from clashing on the JVM with the
     * explicit getCollection and setCollection below. Those two are public, so any caller can
     * replace the value even though the property setter is protected.
     */
    @get:JvmName("collection")
    @set:JvmName("collection")
    var collection: TWXCollection? = null
        protected set

    fun getCollection(): TWXCollection? = collection

    fun setCollection(collection: TWXCollection?) {
        this.collection = collection
    }
    /**
     * A public field read by the tint methods for their color and passed to the foreground tasks
     * in onResume.
     */
    @JvmField
    var project: TWXProject? = null
    protected var isLoadingBackground = false
    /**
     * Written only by onDrawerOpened and onDrawerClosed; onDrawerStateChanged reads it to decide
     * which hook to fire.
     */
    protected var isDrawerOpen: Boolean = false
        private set
    /**
     * Pending web view geolocation callbacks keyed by origin, created on first use and emptied
     * once the permission answer arrives.
     */
    private var geoCallbacks: ArrayMap<String?, GeolocationPermissions.Callback?>? = null
    /**
     * The menu most recently handed to any install method; it stays null until one runs, and the
     * tint methods then do nothing.
     */
    protected var optionsMenu: Menu? = null

    //defaults
    private var tocCount = -1

    protected fun showNavigationTools() {
        TWXActivityKit.showNavigationTools(this)
    }

    protected fun hideNavigationTools() {
        TWXActivityKit.hideNavigationTools(this)
    }

    /**
     * optionsMenu is still null if this runs before any install method.
     */
    protected open fun configureWithProject(project: TWXProject?, showBackButton: Boolean, title: String?) {
        TWXActivityKit.configureWithProject(this, this.supportActionBar, optionsMenu, project, showBackButton, title)
    }

    //region on create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate on every creation, including when the activity is
        // recreated.
        TWXTasks.performStartupTasks(this, null)
    }

    //menu stuff
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        //set all nav bar items gravity center vertical
        val toolbar = findViewById<View>(R.id.action_bar)
        // A child is recentered only if its layout params are Toolbar.LayoutParams; other children
        // keep their gravity.
        if (toolbar != null) {
            val count = (toolbar as Toolbar).childCount
            for (i in 0 until count) {
                val childAt = toolbar.getChildAt(i)
                //fix center
                val lp = childAt.layoutParams
                if (lp is Toolbar.LayoutParams) {
                    lp.gravity = Gravity.CENTER_VERTICAL
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }
    //endregion

    /**
     * ------------------------------------------------------------------------------------------------------------
     * Options menu items
     * -------------------------------------------------------------------------------------------------------------
     */
    protected fun installSettingsButton(menu: Menu?, project: TWXProject?) {
        // Each install method records the menu for the tint methods. The menu!! throws when a null
        // menu is passed.
        optionsMenu = menu
        TWXActivityKit.installSettingsButton(menu!!, project)
    }

    protected fun installMenuButton(menu: Menu?, project: TWXProject?) {
        optionsMenu = menu
        // Unlike the other install methods, this one also requires a non-null project.
        TWXActivityKit.installMenuButton(menu!!, project!!)
    }

    protected fun installReloadButton(menu: Menu?, project: TWXProject?) {
        optionsMenu = menu
        TWXActivityKit.installReloadButton(menu!!, project)
    }

    protected fun installShareButton(menu: Menu?, project: TWXProject) {
        optionsMenu = menu
        // When social sharing is off, the menu is still recorded but no share button is added.
        if (project.allowSocialSharing) {
            TWXActivityKit.installShareButton(menu!!, project)
        }
    }

    fun installDownloadButton(menu: Menu?, project: TWXProject?) {
        optionsMenu = menu
        TWXActivityKit.installDownloadButton(menu!!, project)
    }

    protected fun installLoadingButton(menu: Menu?) {
        optionsMenu = menu
        TWXActivityKit.installLoadingButton(this, menu!!, null)
    }

    fun installDebugButton(menu: Menu?, project: TWXProject?, show: Boolean) {
        optionsMenu = menu
        TWXActivityKit.installDebugButton(menu!!, project, show)
    }

    protected fun installTocButton(menu: Menu?, collection: TWXCollection, project: TWXProject) {
        optionsMenu = menu
        // -1 means the table of contents has not been counted yet. The first call counts it
        // asynchronously, and later calls reuse the cached number. The button appears only for
        // more than one entry: a count of 1 adds nothing, and 3 adds it.
        if (tocCount == -1) {
            TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
                // The Int returned here arrives in onResult as Any?, hence the cast there.
                override fun executeQuery(database: TWXDatabase): Int {
                    return database.itemDao()!!.getCountToc(project.id, collection.id)
                }

                // Until this result arrives, tocCount stays -1, so every call made meanwhile
                // starts another query. The button goes into the menu captured at call time.
                override fun onResult(result: Any?) {
                    tocCount = result as Int
                    if (tocCount > 1) {
                        TWXActivityKit.installTocButton(menu!!, project)
                    }
                }
            })
        } else {
            if (tocCount > 1) {
                TWXActivityKit.installTocButton(menu!!, project)
            }
        }
    }

    fun installOfflineButton(menu: Menu?, project: TWXProject?, show: Boolean?) {
        optionsMenu = menu
        // show!! throws when no flag is given.
        TWXActivityKit.installOfflineButton(menu!!, project, show!!)
    }

    //region enable / disable menu items --> loading icon
    protected fun menuItemEnableOnlyOne(viewId: Int) {
        // isChecked acts as the enabled flag. The viewId item fades from grey to the tint, and
        // every other checked item fades to grey, each over 300 ms. Items already in their target
        // state are skipped, so their animations are not restarted.
        val originTintColor: Int = COLOR_DISABLED
        var enableTintColor = TWXReaderSettings.navBarTintColor()
        // The project's own nav bar tint overrides the reader settings default.
        if (project != null) {
            enableTintColor = TWXColorKit.parseColor(project!!.navBarTintColor)
        }
        if (optionsMenu != null) {
            for (i in 0 until optionsMenu!!.size()) {
                val item = optionsMenu!!.getItem(i)
                if (item.itemId != viewId && item.isChecked) {
                    item.isChecked = false
                    // ofArgb interpolates each color channel, and every frame re-tints the item's
                    // icon.
                    val animator = ValueAnimator.ofArgb(enableTintColor, originTintColor)
                    animator.addUpdateListener { animation ->
                        val value = animation.animatedValue as Int
                        val icon = item.icon
                        TWXDrawableKit.setTintColor(icon, value)
                    }
                    animator.duration = 300
                    animator.start()
                } else {
                    if (item.itemId == viewId && !item.isChecked) {
                        item.isChecked = true
                        val animator = ValueAnimator.ofArgb(originTintColor, enableTintColor)
                        animator.addUpdateListener { animation ->
                            val value = animation.animatedValue as Int
                            val icon = item.icon
                            TWXDrawableKit.setTintColor(icon, value)
                        }
                        animator.duration = 300
                        animator.start()
                    }
                }
            }
        }
    }

    /**
     * Re-enables every item that is unchecked, fading it from grey to the tint. Items already
     * checked keep their current icon color.
     */
    protected fun menuItemEnableAlViewsAgain() {
        var enableTintColor: Int = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            enableTintColor = TWXColorKit.parseColor(project!!.navBarTintColor)
        }
        val originTintColor: Int = COLOR_DISABLED
        if (optionsMenu != null) {
            for (i in 0 until optionsMenu!!.size()) {
                val item = optionsMenu!!.getItem(i)
                if (!item.isChecked) {
                    item.isChecked = true
                    val animator = ValueAnimator.ofArgb(originTintColor, enableTintColor)
                    animator.addUpdateListener { animation ->
                        val value = animation.animatedValue as Int
                        val icon = item.icon
                        TWXDrawableKit.setTintColor(icon, value)
                    }
                    animator.duration = 300
                    animator.start()
                }
            }
        }
    }
    //endregion

    //region on resume / pause / back pressed
    override fun onPause() {
        super.onPause()
        //check for background tasks
        val application = application
        if (application is TWXReaderApplication) {
            application.startActivityTransitionTimer(object : TWXCallback {
                override fun callback() {
                    // The callback passes this activity, which may already be paused or gone when
                    // the timer fires.
                    TWXTasks.performEnterBackgroundTasks(this@TWXBaseActivity)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        if (application is TWXReaderApplication) {
            // wasInBackground is read before the timer is stopped.
            if ((application as TWXReaderApplication).wasInBackground) {
                //do tasks from background to foreground
                TWXTasks.performEnterForegroundTasks(this, project)
            }
            (application as TWXReaderApplication).stopActivityTransitionTimer()
        }
        // This triggers onCreateOptionsMenu again, so subclasses can re-run their install methods
        // and refresh optionsMenu and the button states.
        this.invalidateOptionsMenu()
    }

    override fun onBackPressed() {
        // Any exception from the default back handling is logged, and the activity is finished
        // instead of crashing.
        try {
            super.onBackPressed()
        } catch (e: Exception) {
            TWXLogger.error(e)
            finish()
        }
    } //endregion

    /**
     * ------------------------------------------------------------------------------------------------------------
     * Location services
     * -------------------------------------------------------------------------------------------------------------
     */
    override fun GeoPermissionListener(origin: String?, callback: GeolocationPermissions.Callback?) {
        //request location service if required
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //ask permission
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 120)
            //save callback in array
            if (geoCallbacks == null) {
                geoCallbacks = ArrayMap<String?, GeolocationPermissions.Callback?>()
            }
            // A second request from the same origin replaces the earlier callback, so only the
            // latest one is answered.
            geoCallbacks!![origin] = callback
        } else {
            // When permission is already granted, the origin is allowed at once. Passing retain
            // false keeps the web view from remembering the decision.
            callback!!.invoke(origin, true, false)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // This request code must match the one passed to requestPermissions in
            // GeoPermissionListener.
            120 -> {
                // an interrupted request delivers empty results and counts as denied
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //allow all geo location callbacks
                    if (geoCallbacks != null) {
                        for ((key, value) in geoCallbacks!!) {
                            // Every queued origin is allowed, and none is retained.
                            value!!.invoke(key, true, false)
                        }
                    }
                } else {
                    //deny all geo location callbacks
                    if (geoCallbacks != null) {
                        for ((key, value) in geoCallbacks!!) {
                            // Every queued origin is denied, and none is retained. A null stored
                            // callback would throw here.
                            value!!.invoke(key, false, false)
                        }
                    }
                }
                // Each callback is answered once.
                geoCallbacks?.clear()
            }
        }
    }

    /**
     * ------------------------------------------------------------------------------------------------------------
     * drawer functions for propagation
     * -------------------------------------------------------------------------------------------------------------
     */
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    /**
     * The hook runs before the flag flips, so an override still sees the previous state.
     */
    override fun onDrawerOpened(drawerView: View) {
        this.onPreDrawerOpen()
        isDrawerOpen = true
    }

    override fun onDrawerClosed(drawerView: View) {
        this.onPreDrawerClosed()
        isDrawerOpen = false
    }

    /**
     * When the drawer settles, the hook matching the flag fires. While a drag or settle is under
     * way on a closed drawer, onPreDrawerOpen fires early. Closing an open drawer fires nothing
     * until onDrawerClosed. Each hook can run more than once per transition, so overrides should
     * tolerate repeats.
     */
    override fun onDrawerStateChanged(newState: Int) {
        if (newState == ViewDragHelper.STATE_IDLE) {
            if (isDrawerOpen) {
                this.onPreDrawerOpen()
            } else {
                this.onPreDrawerClosed()
            }
        } else {
            if (!isDrawerOpen) {
                this.onPreDrawerOpen()
            }
        }
    }

    /**
     * Both hooks do nothing by default; subclasses override them to react to the drawer.
     */
    protected open fun onPreDrawerOpen() {}
    protected open fun onPreDrawerClosed() {}

    /**
     * ------------------------------------------------------------------------------------------------------------
     * Translation services
     * -------------------------------------------------------------------------------------------------------------
     */
    fun translate(key: Int): String {
        // Looks up the translated string for the key using this activity as context.
        return TWXTranslationKit.translate(this, key)
    }

}
