/*
 * Hosts a PDF reader screen that shows either a single-document view or a page overview in one
 * fragment slot, driven by a parcelable options object from the launching intent. onCreate builds
 * the window and colors, may ask for storage permission, and then loadDocument picks the first
 * fragment and styles the title. switchToFragment changes fragments and records which one is
 * showing, and onCreateOptionsMenu reads that id to decide which toolbar actions appear. Toolbar,
 * search, table-of-contents, speech and page callbacks are forwarded to the view fragment and to
 * the options' handler, and the current page is kept in the options so it survives fragment
 * switches and recreation.
 */
package com.allalin.pdflibrary

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.TypefaceSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.zaltero.sdk.PDFException
import com.zaltero.sdk.pdf.Bookmark
import com.allalin.pdflibrary.list.TWXPageViewAdapter
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.allalin.pdflibrary.models.TWXPdfSearchItem
import com.allalin.pdflibrary.models.TWXSearchPdf

class TWXPdfViewActivity : AppCompatActivity(), MenuItem.OnActionExpandListener,
    androidx.appcompat.widget.SearchView.OnQueryTextListener, TWXViewFragment.ViewFragmentListener,
    TWXPageViewAdapter.TWXPageViewListener {

    /**
     * Set in onCreateOptionsMenu, so the speech helpers below must only run once the menu exists.
     */
    private var playItem: MenuItem? = null
    /**
     * Tracks whether speech is playing, so the play action knows whether to start or stop it.
     */
    private var isPlayingPodcast = false
    /**
     * Stops speech on the UI thread, so it can be called from any thread. setIcon swaps in a new
     * drawable, so the icon has to be tinted again afterwards.
     */
    fun pauseSpeechConfig() {
        runOnUiThread {
            (currentFragment as TWXViewFragment).stopTextPageToSpeech()
            isPlayingPodcast = false
            playItem?.setIcon(R.drawable.ic_play)
            changeColorMenuItem(playItem!!)
        }
    }

    /**
     * Starts speech on the UI thread. It shows the pause icon and tints it before reading begins,
     * and only then marks playback as active.
     */
    fun playSpeechConfig() {
        runOnUiThread {
            playItem?.setIcon(R.drawable.ic_pause)
            changeColorMenuItem(playItem!!)
            (currentFragment as TWXViewFragment).playPdfTextToSpeech(this)
            isPlayingPodcast = true
        }

    }
    /**
     * Holds CURRENT_VIEW_FRAGMENT or CURRENT_PAGE_FRAGMENT once a fragment is shown. It starts at
     * -1, so the first switchToFragment call always builds a fragment.
     */
    private var currentFragmentId = -1
    /**
     * Read from the intent in onCreate and used by almost every method after that; the current
     * page is also written back into it.
     */
    private var options: TWXPdfReaderOptions? = null
    /**
     * Styled title built in loadDocument and reapplied whenever the document view is shown again.
     */
    private var title: Spannable? = null
    private var searchItem: MenuItem? = null
    private var currentFragment: Fragment? = null

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Saves the query so it can be restored the next time the field gains focus. An expanded
     * search view is collapsed; otherwise the default back handling runs directly, which skips
     * this class's own onBackPressed.
     */
    override fun onCloseSearchView() {
        val search_view = searchItem!!.actionView as androidx.appcompat.widget.SearchView
        lastSearch = search_view.query.toString()
        if (!search_view.isIconified) {
            search_view.onActionViewCollapsed()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCloseTocView() {
    }

    /**
     * Returning true lets the search action collapse; the open search in the view fragment is
     * closed at the same time.
     */
    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).closeSearch(
            false
        )
        return true
    }

    /**
     * Hides the table of contents while the search field is expanded, and allows the expansion.
     */
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).setVisibilityToc(
            false
        )
        return true
    }

    override fun onOpenSearchView() {
    }

    override fun onOpenTocView() {
        if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).closeSearch(
            true
        )
    }

    /**
     * Queries longer than two characters clear the shown results and schedule a search one second
     * later. Every keystroke posts another check without removing the earlier ones. Shorter text
     * cancels pending checks and closes the search. The handler is told about every change, and
     * returning false keeps the SearchView's default behaviour.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.length > 2) {
            if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).onSearchUpdated(null)
            last_text_edit = System.currentTimeMillis()
            handler.postDelayed(input_finish_checker, delay)
        } else {
            if (currentFragment is TWXViewFragment) {
                (currentFragment as TWXViewFragment).setVisibilityToc(false)
                handler.removeCallbacks(input_finish_checker)
                (currentFragment as TWXViewFragment).closeSearch(false)
            }
        }
        searchtext = newText
        if (options!!.handler != null) options!!.handler?.onSearchTextUpdate()
        return false
    }

    /**
     * Returning true marks the submit as handled, so the SearchView takes no further default
     * action.
     */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).closeSearch(
            true
        )
        return true
    }

    /**
     * Page numbering in the view fragment is shown and hidden together with the action bar.
     */
    private fun setToolbarVisibility(setVisible: Boolean) {
        if (supportActionBar != null) {
            if (setVisible) {
                supportActionBar!!.show()
                if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).showPageNumbering()
            } else {
                supportActionBar!!.hide()
                if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).hidePageNumnering()
            }
        }
    }

    private fun changeToolbarVisibility() {
        if (supportActionBar != null) {
            setToolbarVisibility(!supportActionBar!!.isShowing)
        }
    }

    /**
     * mutate gives this item its own drawable state, so the tint does not spread to other users of
     * the same resource. SRC_IN keeps the icon's shape and alpha and replaces its colour with the
     * toolbar tint.
     */
    private fun changeColorMenuItem(menuItem: MenuItem) {
        if (menuItem.icon != null){
            val icon = menuItem.icon
            icon.mutate()
            icon.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    options!!.toolbarIconTintColor,
                    BlendModeCompat.SRC_IN
                )
            )
        }
    }

    /**
     * Asking for the fragment already shown only rebuilds the menu.
     */
    private fun switchToFragment(fragmentType: Int) {
        if (currentFragmentId == fragmentType) {
            invalidateOptionsMenu()
            return
        }
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        transaction.setCustomAnimations(
            android.R.animator.fade_in,
            android.R.animator.fade_out
        )
        // The view fragment restores the styled title and the up arrow. The overview forces the
        // toolbar visible, clears the title and removes the up arrow.
        when (fragmentType) {
            CURRENT_VIEW_FRAGMENT -> {
                currentFragment = TWXViewFragment.newInstance(
                    options
                )
                if (supportActionBar != null) {
                    supportActionBar!!.title = title
                    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                }
            }
            CURRENT_PAGE_FRAGMENT -> {
                currentFragment = TWXPageFragment.newInstance(
                    options
                )
                setToolbarVisibility(true)
                if (supportActionBar != null) {
                    supportActionBar!!.title = ""
                    supportActionBar!!.setDisplayHomeAsUpEnabled(false)
                }
            }
        }
        // The id is recorded before invalidateOptionsMenu, because the menu rebuild reads it to
        // pick which actions are visible.
        currentFragmentId = fragmentType
        transaction.replace(R.id.fragment_manager, currentFragment!!)
        transaction.commit()
        invalidateOptionsMenu()
    }

    /**
     * Back from the page overview returns to the document view; only from the document view does
     * back leave the activity.
     */
    override fun onBackPressed() {
        if (currentFragmentId != CURRENT_VIEW_FRAGMENT) {
            switchToFragment(
                CURRENT_VIEW_FRAGMENT
            )
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Storing the page in the options keeps it for later fragment switches and for
     * onSaveInstanceState.
     */
    private fun goToPage(number: Int) {
        options!!.page = number
        if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).goToPage(
            number
        )
    }

    /**
     * The overlay action bar feature is requested before super.onCreate and before any content is
     * set. The action bar then floats over the content, so hiding it does not resize the page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)

        // The RelativeLayout with id fragment_manager is the container that switchToFragment
        // replaces fragments into.
        val container = DrawerLayout(this)

        val relativeLayout = RelativeLayout(this)
        relativeLayout.id = R.id.fragment_manager
        container.addView(relativeLayout)
        super.onCreate(savedInstanceState)

        setContentView(container)

        options = intent.getParcelableExtra(
            EXTRA_PDF_OPTIONS
        )
        // Without options nothing can be shown, so the activity shows a message and backs out at
        // once.
        if (options == null) {
            Toast.makeText(this, "please include the options", Toast.LENGTH_LONG).show()
            super.onBackPressed()
            return
        }
        window.decorView.setBackgroundColor(options!!.backgroundColor)
        window.statusBarColor = options!!.toolbarColor
        // A permission request is made only on API 23 or later, only when the intent sets
        // ask_permission, and only if write access is not already granted. In that case loading
        // waits for onRequestPermissionsResult; every other path loads immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val ask_permission = intent.getBooleanExtra(
                "ask_permission",
                false
            )
            if (ask_permission) {
                val permission = ContextCompat.checkSelfPermission(
                    applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(
                        this@TWXPdfViewActivity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                    )
                } else {
                    loadDocument(savedInstanceState)
                }
            } else {
                loadDocument(savedInstanceState)
            }
        } else {
            loadDocument(savedInstanceState)
        }
        // The action bar gets the toolbar colour, and a back arrow tinted with the icon colour
        // when showBackButton is set.
        if (supportActionBar != null) {
            supportActionBar!!.setBackgroundDrawable(ColorDrawable(options!!.toolbarColor))
            if (supportActionBar != null && options!!.showBackButton) {
                val backArrow = ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_arrow_back
                )
                backArrow!!.setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        options!!.toolbarIconTintColor,
                        BlendModeCompat.SRC_IN
                    )
                )
                supportActionBar!!.setHomeAsUpIndicator(backArrow)
                supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            }
        }

        // The status bar color and the statusbar item color change
        val statusBarColor = darkenColor(options!!.backgroundColor)
        if (!colorIsLight(statusBarColor)) {
            window.statusBarColor = statusBarColor
            // The dark setter toggles a flag, so it runs only when the light-status-bar flag is
            // currently set. That way the toggle clears the flag instead of setting it.
            if (getSystemUIDark(this)) setSystemUIDark(this)
        } else {
            window.statusBarColor = statusBarColor
            setSystemUILight(this)
        }
    }

    /**
     * Only a denial of the storage request as its first result ends the activity; any other
     * outcome loads the document. No saved state is passed, so it starts fresh in the document
     * view.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE && grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) {
            super.onBackPressed()
        } else {
            loadDocument(null)
        }
    }

    /**
     * Loading needs a document that exists and is initialised; otherwise the activity finishes
     * with result code 101.
     */
    private fun loadDocument(savedInstanceState: Bundle?) {
        if (options!!.getDoc() != null && options!!.isDocInited) {
            // After recreation, the saved page goes into the options before the saved fragment is
            // shown, so that fragment opens on that page.
            if (savedInstanceState != null) {
                val fragment = savedInstanceState.getInt(
                    SAVED_INSTANCE_CURRENT_VIEW
                )
                val page =
                    savedInstanceState.getInt(SAVED_INSTANCE_DOCUMENT_PAGE)
                options!!.page = page
                switchToFragment(fragment)
            } else {
                // A fresh start opens the document view with the toolbar hidden; tapping the
                // document shows it.
                switchToFragment(
                    CURRENT_VIEW_FRAGMENT
                )
                setToolbarVisibility(false)
            }


            // Set custom typeface for the title in the action bar
            if (supportActionBar != null) {
                // The first switchToFragment call above runs while title is still unset, so the
                // finished title is assigned directly at the end. An empty title skips all spans.
                title = SpannableString(options!!.getTitle())
                if (!TextUtils.isEmpty(title)){
                    title!!.setSpan(
                        ForegroundColorSpan(options!!.toolbarTextColor),
                        0,
                        title!!.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    if (options!!.titleTypefacePath != null) {
                        // Anonymous span that draws the title with a font loaded from
                        // titleTypefacePath instead of a named font family.
                        val typefaceSpan: TypefaceSpan = object : TypefaceSpan("") {
                            private var tp: Typeface? = null
                            private fun applyCustomTypeFace(paint: Paint) {
                                try {
                                    // The font file is read only once per span and then reused for
                                    // both measuring and drawing.
                                    if (tp == null) {
                                        tp = Typeface.createFromFile(options!!.titleTypefacePath)
                                    }
                                    var oldStyle = 0
                                    val old = paint.typeface
                                    if (old != null) {
                                        oldStyle = old.style
                                    }
                                    // Styles the paint asks for but the font lacks are imitated.
                                    // For example, paint BOLD_ITALIC (3) with a NORMAL (0) font
                                    // gives 3 & ~0 = 3, so fake bold is turned on and the text is
                                    // skewed by -0.25.
                                    val fake = oldStyle and tp!!.style.inv()
                                    if (fake and Typeface.BOLD != 0) {
                                        paint.setFakeBoldText(true)
                                    }
                                    if (fake and Typeface.ITALIC != 0) {
                                        paint.textSkewX = -0.25f
                                    }
                                    paint.setTypeface(tp)
                                } catch (e: RuntimeException) {
                                    Log.e(this.javaClass.name, e.toString())
                                }
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                applyCustomTypeFace(ds)
                            }

                            override fun updateMeasureState(paint: TextPaint) {
                                applyCustomTypeFace(paint)
                            }
                        }
                        title!!.setSpan(
                            typefaceSpan,
                            0,
                            title!!.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                    title!!.setSpan(
                        RelativeSizeSpan(options!!.titleSize),
                        0,
                        title!!.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                supportActionBar!!.title = title
            }
            return
        }
        setResult(
            PDF_FAILED_TO_LOAD
        )
        finish()
        Toast.makeText(this, "Could not load the pdf", Toast.LENGTH_SHORT).show()
    }

    /**
     * Saves the page and the fragment id; loadDocument reads them back after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SAVED_INSTANCE_DOCUMENT_PAGE, options!!.page)
        outState.putInt(
            SAVED_INSTANCE_CURRENT_VIEW,
            currentFragmentId
        )
    }

    /**
     * Runs again after each invalidateOptionsMenu call, so every visibility rule below follows the
     * currently shown fragment.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pdfview, menu)
        searchItem = menu.findItem(R.id.action_search)
        val tocItem = menu.findItem(R.id.action_toc)
        val shareItem = menu.findItem(R.id.action_share)
        val overviewItem = menu.findItem(R.id.action_overview)
        val cancelItem = menu.findItem(R.id.action_cancel)
        playItem = menu.findItem(R.id.action_play)

        // All action icons get the toolbar icon tint.
        changeColorMenuItem(searchItem!!)
        changeColorMenuItem(tocItem)
        changeColorMenuItem(shareItem)
        changeColorMenuItem(overviewItem)
        changeColorMenuItem(cancelItem)
        changeColorMenuItem(playItem!!)

        val searchView = searchItem!!.actionView as androidx.appcompat.widget.SearchView
        if (searchView != null) {

            // Refills the field with the query saved when search was last closed.
            searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener{
                override fun onFocusChange(view: View?, hasFocus: Boolean) {
                    if (hasFocus){
                        searchView.setQuery(lastSearch, false)
                    }
                }
            })

            // The search text field is resized to fit its content and fill the toolbar height.
            val searchEdit =
                searchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
            searchEdit.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            val closeBtn =
                searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
            val magBtn =
                searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_button)
            // Converts 50 dp to pixels for the close button's minimum touch size; at density 2.0
            // that is 100 px.
            val minWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50f, resources
                    .displayMetrics
            ).toInt()
            closeBtn.minimumWidth = minWidth
            closeBtn.minimumHeight = minWidth
            val icon = closeBtn.drawable
            icon.mutate()
            icon.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    options!!.toolbarIconTintColor,
                    BlendModeCompat.SRC_IN
                )
            )
            val backBtn = magBtn.drawable
            backBtn.mutate()
            backBtn.setColorFilter(
                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    options!!.toolbarIconTintColor,
                    BlendModeCompat.SRC_IN
                )
            )
            searchEdit.setTextColor(options!!.toolbarIconTintColor)
            searchEdit.setHintTextColor(options!!.toolbarIconTintColor)
            searchView.setOnQueryTextListener(this)
            searchItem!!.setOnActionExpandListener(this)
        }
        // Centres each toolbar child vertically when its layout params are Toolbar params.
        val toolbar = findViewById<Toolbar>(R.id.action_bar)
        if (toolbar != null) {
            for (i in 0 until toolbar.childCount) {
                val child = toolbar.getChildAt(i)
                val lp = child.layoutParams

                // If it's a Toolbar.LayoutParams, set the gravity and adjust as required
                // NOTE: This is if you know that some children are LayoutParams and others
                // are not, if they are all then just cast as `(Toolbar.LayoutParams)`
                if (lp is Toolbar.LayoutParams) {
                    lp.gravity = Gravity.CENTER_VERTICAL
                }
            }
        }

        // Share, search, play, overview and table of contents show only in the document view and
        // only when their option is enabled.
        if (!options!!.isToolbarShareButtonVisible || currentFragmentId
            != CURRENT_VIEW_FRAGMENT
        ) {
            shareItem.isVisible = false
        }
        if (!options!!.isToolbarSearchButtonVisible
            || currentFragmentId != CURRENT_VIEW_FRAGMENT
        ) {
            searchItem?.isVisible = false
            playItem?.isVisible = false
        }
        if (!options!!.isToolbarOverviewButtonVisible
            || currentFragmentId != CURRENT_VIEW_FRAGMENT
        ) {
            overviewItem.isVisible = false
        }
        // The table of contents also needs a document whose root bookmark has children. A
        // PDFException while reading bookmarks hides it as well.
        try {
            if (!options!!.isToolbarTableOfContentVisibe || currentFragmentId
                != CURRENT_VIEW_FRAGMENT
            ) {
                tocItem.isVisible = false
            } else if (options!!.getDoc() == null) {
                tocItem.isVisible = false
            } else if (!options!!.getDoc()!!.rootBookmark.hasChild()) {
                tocItem.isVisible = false
            }
        } catch (pdfException: PDFException) {
            tocItem.isVisible = false
        }
        // Cancel exists only in the page overview, where it returns to the document view.
        if (currentFragmentId != CURRENT_PAGE_FRAGMENT) {
            cancelItem.isVisible = false
        }
        return true
    }

    /**
     * The base class result is returned for every item, including those handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_share) {
            if (options!!.handler != null) options!!.handler?.onShareButtonClicked(
                this@TWXPdfViewActivity
            )
        } else {
            val view = currentFragment

            if (id == R.id.action_toc && view is TWXViewFragment) {
                view.setVisibilityToc(!view.isTocVisible)
            } else if (id == R.id.action_overview) {
                switchToFragment(CURRENT_PAGE_FRAGMENT)
                if (options!!.handler != null) options!!.handler?.onOverviewPressed()
                playItem?.isVisible = false
            } else if (id == R.id.action_cancel) {
                switchToFragment(
                    CURRENT_VIEW_FRAGMENT
                )
            } else if (id == android.R.id.home) {
                onBackPressed()
            } else if (id == R.id.action_play) {
                if (!isPlayingPodcast) {
                   playSpeechConfig()
                } else {
                    pauseSpeechConfig()
                }
                changeColorMenuItem(playItem!!)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Time of the last search keystroke that was long enough; input_finish_checker compares
     * against it.
     */
    private var last_text_edit: Long = 0
    /**
     * Delay in milliseconds before a scheduled search check runs.
     */
    private val delay : Long = 1000
    /**
     * Main-thread handler, so scheduled checks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Latest query text, read when a check runs rather than when it was posted.
     */
    private var searchtext : String = ""
    /**
     * A check searches only if more than 500 ms have passed since the latest edit. For example,
     * with edits at 0 and 800 ms, the check at 1000 ms sees 200 ms and skips, and the check at
     * 1800 ms searches.
     */
    private val input_finish_checker = object : Runnable {
        override fun run() {
            if (System.currentTimeMillis() > last_text_edit + delay - 500 && searchtext.length > 2) {
                // Results go to the view fragment if it is still shown; PDF errors go to the
                // options' handler.
                TWXSearchPdf.search(
                    options!!.cleanDoc()!!,
                    object : TWXSearchPdf.SearchPdfListener {
                        override fun onException(ex: PDFException) {
                            if (options!!.handler != null) {
                                options!!.handler?.onPDFException(ex, baseContext)
                            }
                        }
                        override fun onListLoaded(twxPdfSearchItems: List<TWXPdfSearchItem>) {
                            if (currentFragment is TWXViewFragment) (currentFragment as TWXViewFragment).onSearchUpdated(
                                twxPdfSearchItems
                            )
                        }
                    },
                    searchtext
                )
            }
        }
    }

    /**
     * A tap on the document toggles the toolbar and, with it, the page numbering.
     */
    override fun onDocumentClicked() {
        changeToolbarVisibility()
    }

    /**
     * Choosing a page in the overview sets that page and then returns to the document view.
     */
    override fun onPagePressed(page: Int) {
        if (options!!.handler != null) options!!.handler?.onPagePressed()
        goToPage(page)
        switchToFragment(CURRENT_VIEW_FRAGMENT)
    }

    override fun onPDFError(ex: PDFException) {
        if (options!!.handler != null) options!!.handler?.onPDFException(ex, this)
    }

    /**
     * Negative page numbers are ignored. The handler gets the old page and the new page before the
     * new one is stored.
     */
    override fun onPageChanged(pageNumber: Int) {
        if (pageNumber < 0) return
        if (options!!.handler != null && options!!.getDoc() != null) options!!.handler?.onPageChanged(
            options!!.page, pageNumber
        )
        options!!.page = pageNumber
    }

    override fun onSearchItemClicked(searchItem: TWXPdfSearchItem?) {
        goToPage(searchItem!!.pageNumber)
    }

    /**
     * Bookmarks without a destination are ignored. Otherwise the table of contents is closed and
     * the page index is resolved against the action's document; PDF errors are only printed.
     */
    override fun onTocItemListenerClicked(bookmark: Bookmark?) {
        try {
            if (bookmark != null) {
                if (bookmark.getDestination() == null) return
                options!!.handler?.onBookmarkPressed()
                val view = currentFragment
                if (view is TWXViewFragment) view.setVisibilityToc(false)
                val dest = bookmark.getDestination()
                val action = bookmark.getAction()
                goToPage(dest.getPageIndex(action.document))
            }
        } catch (e: PDFException) {
            e.printStackTrace()
        }
    }

    companion object {
        const val EXTRA_PDF_OPTIONS =
            "com.allalin.EXTRA_PDF_OPTIONS"
        private const val SAVED_INSTANCE_DOCUMENT_PAGE =
            "com.allalin.SAVED_INSTANCE_DOCUMENT_PAGE"
        private const val SAVED_INSTANCE_CURRENT_VIEW =
            "com.allalin.SAVED_INSTANCE_CURRENT_VIEW"
        /**
         * Result code set when the document cannot be loaded.
         */
        private const val PDF_FAILED_TO_LOAD = 101
        private const val CURRENT_VIEW_FRAGMENT = 0
        private const val CURRENT_PAGE_FRAGMENT = 1
        private const val CURRENT_READER_FRAGMENT = 2
        private const val REQUEST_EXTERNAL_STORAGE = 1
        /**
         * Both read and write storage are requested, though only write access is checked before
         * asking.
         */
        private val PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Scales the HSV value by 0.8 and keeps hue and saturation; white (V = 1) becomes V = 0.8,
         * about #CCCCCC.
         */
        fun darkenColor(color: Int): Int {
            val hsv = FloatArray(3)
            Color.colorToHSV(color, hsv)
            hsv[2] *= 0.8f
            return Color.HSVToColor(hsv)
        }

        /**
         * Computes weighted luminance (0.299 R, 0.587 G, 0.114 B). The colour counts as light when
         * darkness is below 0.5: #CCCCCC gives darkness 0.2 (light), black gives 1 (dark).
         */
        fun colorIsLight(color : Int) : Boolean {
            val darkness : Double =
                1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(
                    color
                )) / 255
            return darkness < 0.5
        }

        /**
         * Reports whether dark status bar icons are active. It reads the legacy flag on API 24 to
         * 29, the insets controller above 29, and returns false below API 24.
         */
        private fun getSystemUIDark(activity : AppCompatActivity) : Boolean{
            val window: Window = activity.window
            val decorView: View = window.getDecorView()
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return (decorView.getSystemUiVisibility() and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                val controller: WindowInsetsController = window.insetsController!!
                return (controller.systemBarsAppearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS) == WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            }
            return false
        }
        /**
         * On API 24 to 29 the legacy flag is toggled with xor. Above 29 the light-status-bar
         * appearance is cleared. Below API 24 nothing changes.
         */
        private fun setSystemUIDark(activity : AppCompatActivity) {
            val window: Window = activity.window
            val decorView: View = window.decorView
            // dark statusbar
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                decorView.systemUiVisibility = (decorView.systemUiVisibility xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                val controller: WindowInsetsController = window.insetsController!!
                controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            }
        }
        // Changes the system UI to light (dark items)
        private fun setSystemUILight(activity : AppCompatActivity) {
            val window: Window = activity.window
            val decorView: View = window.decorView
            // light statusbar
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                val controller: WindowInsetsController = window.insetsController!!
                // The mask contains only the status-bar bit, so only the status-bar appearance is
                // changed by this call.
                controller.setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                )
            }
        }

    }
    /**
     * Query saved when search is closed and put back into the field when it next gains focus.
     */
    private var lastSearch = ""

}
