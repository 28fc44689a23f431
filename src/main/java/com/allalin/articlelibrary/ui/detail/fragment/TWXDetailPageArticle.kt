/*
 * Once the content view is ready, parses the device's publication XML on a background thread into
 * a TWXArticle. Back on the main thread, its portrait or landscape pages go to a pager adapter and
 * a TWXPageCollectionViewController. pagesView marks the current build: it is cleared on reload
 * and in onDestroyView, and a parse result whose pager is no longer pagesView is dropped. Overlays
 * sit in mainLayout above the pager, one at a time. Closing one ends fullscreen, restores swiping
 * and runs the stored callback.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.detail.article.TWXPageCollectionViewController
import com.allalin.articlelibrary.ui.detail.article.util.TWXPublicationUtil
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.pageslibrary.adapter.TWXArticleViewPagerAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXArticle
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXMediaHolder
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXState
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.views.viewpager.TWXArticlePageViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView
import needle.Needle
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.File

/**
 * The page of an InDesign article: the item's publication file (the one for this device) read into
 * a TWXArticle, its pages shown in a TWXArticlePageViewPager and driven by a
 * TWXPageCollectionViewController, with overlays (a slideshow full screen, a movie, a web page)
 * on top of the pages.
 */
class TWXDetailPageArticle : TWXDetailPage(), TWXPageCollectionViewController.IHelper {

    /**
     * What the screen around the article does for it: a web viewer's video shown full screen.
     */
    interface PageListener : TWXWebView.CustomViewListener

    /**
     * Null before onCreateContentCompleteView builds a pager and after the view is destroyed.
     * showArticle compares against it to spot stale results.
     */
    var pagesView: TWXArticlePageViewPager? = null
        private set
    /**
     * Null until the parsed article is shown; onDestroyView tells it to release its resources.
     */
    var controller: TWXPageCollectionViewController? = null
        private set
    /**
     * The same pool is given to the controller and to the pager.
     */
    private val pool = RecyclerView.RecycledViewPool()
    /**
     * The container over the pages, or null; showOverLay closes any earlier one first, so there is
     * never more than one.
     */
    private var overlay: View? = null
    /**
     * Run once when the current overlay closes, then cleared.
     */
    private var whenOverlayClosed: TWXCallback? = null

    /**
     * The page the article is to open at: shown now if the pages are, else kept for when they are.
     */
    fun scrollToPage(page: Int) {
        // Stored in the arguments, which showArticle reads when it opens the pages later; without
        // arguments only a live pager moves.
        arguments?.putInt("pageToOpen", page)
        pagesView?.showPage(page, false)
    }

    override fun onCreateLoadView() {
        // Clearing it lets a new pager be built and makes any parse still running for the old
        // pager be ignored.
        pagesView = null
        super.onCreateLoadView()
    }

    override fun onCreateContentCompleteView() {
        // The loading view is removed even when the early return below skips building a pager.
        if (mainLayout != null && loadingLayout != null) {
            mainLayout!!.removeView(loadingLayout)
        }
        // Nothing to do if a pager already exists or the fragment has no activity.
        if (pagesView != null || activity == null) return
        super.onCreateContentCompleteView()

        val pager = TWXArticlePageViewPager(activityContext!!)
        pagesView = pager
        // Everything else in mainLayout is replaced by the pager, which fills it.
        mainLayout!!.removeAllViews()
        mainLayout!!.addView(pager, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        pager.setOnClickListener { onDetailPageToggleNavigationTools() }

        // Folder and device type are read on the main thread; only locating and parsing the file
        // run in the background.
        val folder = File(contentItem!!.localPath(activityContext))
        val deviceType = TWXDeviceKit.twxDeviceType(activityContext!!)
        Needle.onBackgroundThread().execute {
            val article = try {
                // Any exception from locating or parsing, including an unknown element or missing
                // setter, is logged and becomes a null article.
                readArticle(File(folder, TWXPublicationUtil.getXmlFileForDevice(folder.path, deviceType)))
            } catch (e: Exception) {
                TWXLogger.error(e)
                null
            }
            Needle.onMainThread().execute {
                if (article == null) {
                    // context is checked because the fragment may have been detached during the
                    // parse, and getString needs one.
                    if (context != null) onContentItemError(getString(R.string.error_could_not_open, contentItem!!.getTitle()))
                } else {
                    showArticle(pager, folder, article)
                }
            }
        }
    }

    /**
     * Hands the pages for this orientation to the pager and the controller, at the scale that fits
     * the first page's width into this page's.
     */
    private fun showArticle(pager: TWXArticlePageViewPager, folder: File, article: TWXArticle) {
        // A stale result: a newer pager has replaced this one, or the fragment is detached.
        if (pagesView !== pager || activity == null) return
        // Before layout mainLayout has no width and no scale can be computed, so the call is
        // retried after posting to mainLayout.
        if (getFragmentWidth() == 0) {
            mainLayout!!.post { showArticle(pager, folder, article) }
            return
        }
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Landscape pages are used only in landscape and only if the article has some; otherwise
        // portrait pages, which must exist (!!).
        val pages = if (landscape && article.hasLandscapePages()) article.landscapePages!! else article.portraitPages!!
        val controller = TWXPageCollectionViewController(activity!!, this, detailViewPager!!, pool, folder, pager, project!!,
                collection!!, contentItem!!, contentItemLocalFolder!!, this, activity as? PageListener)
        this.controller = controller
        pager.adapter = TWXArticleViewPagerAdapter(activityContext!!, pages, pager, controller)
        pager.setRecycledViewPool(pool)
        // Fits the first page's width to the fragment; for example, a fragment 1080 wide and a
        // first page 540 wide give a scale of 2. No pages leaves the scale untouched.
        if (pages.isNotEmpty()) pager.setScale(getFragmentWidth() / pages[0].width)
        // Defaults to 0 without arguments; scrollToPage may have changed the value since
        // newInstance.
        pager.showPage(arguments?.getInt("pageToOpen") ?: 0, false)
    }

    override fun onLoad() {
        super.onLoad()
        pagesView?.onResume()
        // Tools are hidden only when this page is the one visible in the detail pager, so
        // preloaded neighbours leave them alone.
        if (detailViewPager!!.isFragmentVisible(this)) onDetailPageHideNavigationTools()
        // The view is logged against the current page, or 0 before the pager exists.
        TWXAnalyticsService.getInstance(activityContext!!)!!.trackContentItemIdView(project!!, collection, contentItem, pagesView?.currentPage ?: 0)
    }

    override fun onUnload() {
        super.onUnload()
        pagesView?.onPause()
    }

    /**
     * The players go with the view; a retained page builds its pages again in its next view.
     */
    override fun onDestroyView() {
        // The overlay is closed before controller.onDestroy, since closeOverlay still calls
        // controller.setFullscreen.
        closeOverlay()
        controller?.onDestroy()
        // Cleared so a pending parse result for this view is dropped and the next view builds its
        // own pager.
        pagesView = null
        super.onDestroyView()
    }

    override fun onBackPressed(): Boolean {
        // Back closes an open overlay and is consumed; otherwise it is left to the screen.
        if (overlay == null) return false
        closeOverlay()
        return true
    }

    /////
    // The controller's helper
    /////

    override fun getFragmentWidth(): Int = mainLayout?.width ?: 0

    /**
     * Like the width, this is 0 until mainLayout exists and has been laid out.
     */
    override fun getFragmentHeight(): Int = mainLayout?.height ?: 0

    /**
     * Shows the view centred at the given size over the pages, on the given colour, with a close
     * button in the top left corner (the place the callers ask for); closing tells whenClosed.
     */
    override fun showOverLay(view: View, childWidth: Int, childHeight: Int, buttonLocation: Int, backgroundColor: Int, whenClosed: TWXCallback) {
        // Any earlier overlay is closed, and its callback run, before the new one is built.
        closeOverlay()
        // Without an activity context nothing is shown, and whenClosed is neither stored nor
        // called.
        val context = activityContext ?: return
        val container = RelativeLayout(context)
        container.setBackgroundColor(backgroundColor)
        // Taps on the overlay don't reach the pages below.
        container.isClickable = true
        val params = RelativeLayout.LayoutParams(childWidth, childHeight)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        container.addView(view, params)

        val close = ImageView(context)
        close.setImageResource(R.drawable.close_button)
        close.setOnClickListener { closeOverlay() }
        // The button is a square 30 across with 10 margins top and left, both scaled by
        // TWXPixelKit. It has no alignment rules, so it sits in the top left corner.
        val size = TWXPixelKit.scaledPixel(30f, context)
        val margin = TWXPixelKit.scaledPixel(10f, context)
        val closeParams = RelativeLayout.LayoutParams(size, size)
        closeParams.setMargins(margin, margin, 0, 0)
        container.addView(close, closeParams)

        // Added last, so it lies above the pager.
        mainLayout!!.addView(container, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay = container
        whenOverlayClosed = whenClosed
        // Swiping between detail pages stays off while the overlay is open; closeOverlay resets
        // it.
        onDisableSwiping()
    }

    override fun closeOverlay() {
        // With nothing open it returns at once, so a second call runs no callback.
        val shown = overlay ?: return
        mainLayout?.removeView(shown)
        overlay = null
        controller?.setFullscreen(false)
        onResetSwiping()
        // Runs after fullscreen and swiping are restored, then is cleared so it fires only once.
        whenOverlayClosed?.callback()
        whenOverlayClosed = null
    }

    /////
    // The publication file
    /////

    /**
     * Reads the publication file. Its elements are named after the model classes, with their
     * properties as attributes (id and the frame, top, bottom, left and right, go to the
     * constructor); an element's children go to its lists, and the article's pages sit in
     * portraitPages or landscapePages.
     */
    private fun readArticle(file: File): TWXArticle {
        // parents is a stack of the open TWX elements, so parents.last() is the element enclosing
        // the current one. pages points at the page list whose tag was seen last.
        val article = TWXArticle()
        val parents = ArrayList<Any>()
        var pages: ArrayList<TWXPage>? = null
        file.inputStream().use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only names starting with TWX pop, matching the pushes below. The page list tags
                // are never pushed, so their end tags must not pop.
                if (parser.eventType == XmlPullParser.END_TAG && parser.name.startsWith("TWX")) parents.removeAt(parents.size - 1)
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "portraitPages" -> article.portraitPages = ArrayList<TWXPage>().also { pages = it }
                    "landscapePages" -> article.landscapePages = ArrayList<TWXPage>().also { pages = it }
                    "TWXArticle" -> {
                        setProperties(article, parser)
                        parents.add(article)
                    }
                    else -> {
                        // newElement throws on an unknown name, which ends the whole parse.
                        val element = newElement(parser)
                        setProperties(element, parser)
                        // Each element is attached to its enclosing element by its type. A wrong
                        // nesting fails the cast, and a page outside a page list fails on pages!!.
                        when (element) {
                            is TWXPage -> pages!!.add(element)
                            is TWXAction -> (parents.last() as TWXButton).addAction(element)
                            is TWXState -> (parents.last() as TWXMultistate).states.add(element)
                            is TWXScrollable -> (parents.last() as TWXPage).scrollables.add(element)
                            is TWXMultistate -> (parents.last() as TWXPage).multistates.add(element)
                            is TWXButton -> (parents.last() as TWXMediaHolder).buttons.add(element)
                            is TWXMovie -> (parents.last() as TWXMediaHolder).movies.add(element)
                            is TWXSound -> (parents.last() as TWXMediaHolder).sounds.add(element)
                            is TWXWebviewer -> (parents.last() as TWXMediaHolder).webviewers.add(element)
                            is TWXImageSequence -> (parents.last() as TWXMediaHolder).imagessequences.add(element)
                        }
                        // Pushed even when no branch attached it, so its end tag's pop stays
                        // balanced.
                        parents.add(element)
                    }
                }
            }
        }
        return article
    }

    private fun newElement(parser: XmlPullParser): TWXTwixlElement {
        val id = parser.getAttributeValue(null, "id") ?: ""
        // Reads the frame attributes in FRAME order, so the destructuring yields top, bottom,
        // left, right. A missing one becomes 0.0, and a non-number throws NumberFormatException.
        val (top, bottom, left, right) = FRAME.map { parser.getAttributeValue(null, it)?.toDouble() ?: 0.0 }
        return when (parser.name) {
            "TWXPage" -> TWXPage(id, top, bottom, left, right)
            "TWXButton" -> TWXButton(id, top, bottom, left, right)
            "TWXAction" -> TWXAction(id, top, bottom, left, right)
            "TWXMovie" -> TWXMovie(id, top, bottom, left, right)
            "TWXSound" -> TWXSound(id, top, bottom, left, right)
            "TWXWebviewer" -> TWXWebviewer(id, top, bottom, left, right)
            "TWXImageSequence" -> TWXImageSequence(id, top, bottom, left, right)
            "TWXScrollable" -> TWXScrollable(id, top, bottom, left, right)
            "TWXMultistate" -> TWXMultistate(id, top, bottom, left, right)
            "TWXState" -> TWXState(id, top, bottom, left, right)
            else -> throw XmlPullParserException("Unknown element ${parser.name}", parser, null)
        }
    }

    /**
     * Each attribute but the constructor's through the property's setter (isLoop through setLoop).
     */
    private fun setProperties(target: Any, parser: XmlPullParser) {
        // Every attribute except id and the frame goes to a one-parameter setter found by
        // reflection.
        for (i in 0 until parser.attributeCount) {
            val name = parser.getAttributeName(i)
            if (name == "id" || name in FRAME) continue
            // An is prefix is dropped only before an uppercase letter. So isLoop looks up setLoop,
            // while a name like island keeps its prefix.
            val property = if (name.length > 2 && name.startsWith("is") && name[2].isUpperCase()) name.substring(2) else name
            // Searches the public methods, inherited ones included. If no matching setter exists,
            // the whole parse fails.
            val setter = target.javaClass.methods.firstOrNull { it.name == "set" + property.replaceFirstChar(Char::uppercaseChar) && it.parameterTypes.size == 1 }
                    ?: throw XmlPullParserException("${parser.name} has no property $name", parser, null)
            val value = parser.getAttributeValue(i)
            // Primitive int, double, float and boolean parameters get converted values, and
            // toBooleanStrict accepts only true or false. Other parameter types receive the raw
            // text.
            setter.invoke(target, when (setter.parameterTypes[0]) {
                Int::class.javaPrimitiveType -> value.toInt()
                Double::class.javaPrimitiveType -> value.toDouble()
                Float::class.javaPrimitiveType -> value.toFloat()
                Boolean::class.javaPrimitiveType -> value.toBooleanStrict()
                else -> value
            })
        }
    }

    companion object {
        /**
         * The frame attribute names, in the order the constructors take them; setProperties skips
         * them.
         */
        private val FRAME = listOf("top", "bottom", "left", "right")

        @JvmStatic
        fun newInstance(position: Int, project: TWXProject?, collection: TWXCollection?, style: TWXCollectionStyle?, contentItemId: String?, pageToOpen: Int): TWXDetailPageArticle {
            val fragment = TWXDetailPageArticle()
            val args = Bundle()
            args.putParcelable("project", project)
            args.putParcelable("collection", collection)
            args.putParcelable("style", style)
            args.putString("contentItemId", contentItemId)
            args.putInt("position", position)
            args.putInt("pageToOpen", pageToOpen)
            fragment.arguments = args
            return fragment
        }
    }
}
