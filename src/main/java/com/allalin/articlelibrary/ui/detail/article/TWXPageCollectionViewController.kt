/*
 * Acts as the adapter listener for an article's page recycler. It resolves model elements
 * (thumbnails, backgrounds, buttons, image sequences, movies, sounds and webviews) to paths under
 * the article file, and it turns user actions into view-holder calls, overlays or URL navigation.
 * ExoPlayer instances are cached per element id, and resolved background files are cached in two
 * maps, chosen by the fullScreen flag. Non-media URLs end in onUrlReceived, which either swaps
 * pagesView for an internal link or passes the URL to IHelper.onLoadURL. Playback callbacks track
 * one playing player so that a newly started one pauses the previous one, and onDestroy releases
 * every cached player.
 */
package com.allalin.articlelibrary.ui.detail.article

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Message
import android.util.ArrayMap
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.detail.article.pdf.TWXPdfHandler
import com.allalin.articlelibrary.ui.detail.article.util.TWXFile
import com.allalin.articlelibrary.ui.detail.article.util.TWXFileLocator
import com.allalin.articlelibrary.ui.detail.article.util.TWXPdfUtil
import com.allalin.articlelibrary.ui.detail.article.util.TWXUtil
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXState
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.background.TWXBackgroundImage
import com.allalin.pageslibrary.models.background.TWXTumb
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.models.interfaces.IVideoViewHolder
import com.allalin.pageslibrary.viewholders.multistate.TWXMultistateViewHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.multistate.TWXMultistateContainer
import com.allalin.pageslibrary.views.multistate.TWXMultistateView
import com.allalin.pageslibrary.views.webview.TWXWebView
import com.allalin.pdflibrary.handler.TWXPdfIHandler

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.Objects

import needle.Needle

/**
 * pagesView is mutable because onUrlReceived replaces it with the holder returned for an internal
 * link. While it is null, slideshow, movie and sound actions do nothing. Several handlers return
 * early once the weakly held Activity is gone.
 */
class TWXPageCollectionViewController(
    activity: Activity,
    private val detailPage: TWXDetailPage,
    private val detailViewPager: TWXDetailViewPager,
    private val pool: RecyclerView.RecycledViewPool,
    private val articleFile: File,
    private var pagesView: IPageViewHolder?,
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val contentItem: TWXContentItem,
    private val contentItemLocalFolder: String,
    private val helper: IHelper,
    private val listener: TWXDetailPageArticle.PageListener?
) : TWXArticleRecyclerPageAdapter.AdapterListener {

    /**
     * Set only by onArticlePageException and kept until a later exception replaces it.
     */
    var articleException: Exception? = null
        private set

    /**
     * Throws if pagesView is null, so read it only while a page view is attached.
     */
    val currentPage: Int
        get() = pagesView!!.currentPage

    /**
     * Player and element that onPlay last let play. onPlay and onPause update them together, and a
     * manual start pauses the player recorded here.
     */
    private var playerThatIsPlaying: Player? = null
    private var elementThatIsPlaying: TWXTwixlElement? = null

    /**
     * Players keyed by element id. They are created lazily in getMovieHolderPlayer, and removed by
     * unbindMovieHolderPlayer or onDestroy.
     */
    private val players: ArrayMap<String, SimpleExoPlayer> = ArrayMap()
    /**
     * Resolved files keyed by element id. The map holds thumbnails (by thumbnail id) and
     * non-fullscreen backgrounds (by parent id).
     */
    private val files: ArrayMap<String, File> = ArrayMap()
    /**
     * Fullscreen background files, kept apart so that fullscreen and normal images for the same
     * parent id do not overwrite each other.
     */
    private val filesFullscreen: ArrayMap<String, File> = ArrayMap()
    /**
     * Set to true by onMultistateDoubleTap and changed through setFullscreen. It picks the image
     * and cache that getBackgroundUrl uses.
     */
    private var fullScreen = false

    /**
     * Held weakly so this controller does not keep a destroyed Activity alive. Each use has to
     * cope with get() returning null.
     */
    private val activity: WeakReference<Activity> = WeakReference(activity)

    /**
     * True for URLs starting with "http" (which also covers https) or containing the widget
     * marker. Such URLs show the no-connection dialog while offline.
     */
    private fun connectionNeededUrl(newUrl: String): Boolean {
        return (newUrl.startsWith("http")
                || newUrl.contains("com.allalin.widget"))
    }

    /**
     * TWXUrlNavigator resolves internal links to a new page holder, which replaces pagesView and
     * counts as loaded. Any other URL is handed to helper.onLoadURL, and its answer is returned.
     */
    private fun onUrlReceived(url: String): Boolean {
        val shouldLoadUrl: Boolean
        val uri = Uri.parse(url)
        if (uri == null) {
            shouldLoadUrl = false
        } else {
            val loadUrl = TWXUrlNavigator.onLoadArticlePageOrLocation(uri, pagesView)
            if (loadUrl == null) { //not an internal url
                shouldLoadUrl = helper.onLoadURL(url)
            } else {
                pagesView = loadUrl
                shouldLoadUrl = true
            }
        }
        return shouldLoadUrl
    }

    /**
     * Only thumbnails whose parent is a page get a real path. "_full.pdf" in the page's full name
     * becomes "_thumbN.jpg", where N is the page number plus one, so number 2 and "a_full.pdf"
     * give "a_thumb3.jpg". A name without "_full.pdf" stays unchanged. The result is cached by
     * thumbnail id.
     */
    override fun getTumbUrl(tumb: TWXTumb): File {
        val imgUrl: String?
        if (tumb.parent is TWXPage) {
            var result = files[tumb.id]
            if (result == null) {
                val parent = tumb.parent as TWXPage
                imgUrl = parent.full!!.replace("_full.pdf", "_thumb" + (tumb.parent!!.number + 1) + ".jpg")
                result = TWXFileLocator.getPathForUrl(imgUrl, articleFile)
                try {
                    files[tumb.id] = result
                } catch (ignored: Exception) {
                    //to catch ConcurrentModificationException
                }

            }
            return result
        }
        return File("")
    }

    /**
     * Returns a local path plus query parameters that describe the slice to render: page number,
     * split size, parent content size at this scale, offset, horizontal and vertical repeat
     * counts, and the scale itself. A state parent in fullscreen mode uses its full image instead
     * of its url.
     */
    override fun getBackgroundUrl(backgroundImage: TWXBackgroundImage, scale: Double): String {
        val url: String
        if (backgroundImage.getParent() != null) {
            val parent = backgroundImage.getParent()
            var imgUrl = parent!!.url
            if (parent is TWXState) {
                if (fullScreen) {
                    imgUrl = parent.full
                }
            }

            var result: File? = null
            try {
                // Normal and fullscreen lookups read separate maps, matching the image chosen
                // above.
                result = if (fullScreen) {
                    filesFullscreen[parent.id]
                } else {
                    files[parent.id]
                }
            } catch (ignored: Exception) {
            }

            if (result == null) {
                result = TWXFileLocator.getPathForUrl(imgUrl!!, articleFile)
                try {
                    if (fullScreen) filesFullscreen[parent.id] = result else files[parent.id] = result
                } catch (ignored: Exception) {
                }

            }
            // For example, path /a/p.pdf, page 1 and scale 0.5 produce
            // /a/p.pdf?handle_by_twixl=true&page=1&splitwidth=…&scale=0.5, with every parameter
            // appended in this fixed order.
            url = StringBuilder(result!!.path)
                .append("?handle_by_twixl=true&page=").append(parent.number)
                .append("&splitwidth=").append(backgroundImage.splitWidth)
                .append("&splitheight=").append(backgroundImage.splitHeight)
                .append("&parentWidth=").append(parent.getContentW(scale))
                .append("&parentHeight=").append(parent.getContentH(scale))
                .append("&x=").append(backgroundImage.x)
                .append("&y=").append(backgroundImage.y)
                .append("&horizontalTimes=").append(backgroundImage.horizontalTimes)
                .append("&verticalTimes=").append(backgroundImage.verticalTimes)
                .append("&scale=").append(scale)
                .toString()

        } else {
            // Without a parent, debug builds get a remote image URL sized width/height, and other
            // builds get an empty string.
            url = if (TWXDebugKit.isDebugMode()) "https://loremflickr.com/" + backgroundImage.width + "/" + backgroundImage.height + "/error" else ""
        }
        return url
    }

    /**
     * A PDF button image is requested as page 0, using the same query flag as backgrounds.
     */
    override fun getButtonNormalUrl(button: TWXButton): String {
        var result = TWXFileLocator.getPathForUrl(button.normal, articleFile).path
        if (result.endsWith(".pdf")) {
            result += "?handle_by_twixl=true&page=0"
        }
        return result
    }

    /**
     * Resolves the pressed-state image with the same rule as the normal image.
     */
    override fun getButtonClickUrl(button: TWXButton): String {
        var result = TWXFileLocator.getPathForUrl(button.click, articleFile).path
        if (result.endsWith(".pdf")) {
            result += "?handle_by_twixl=true&page=0"
        }
        return result
    }

    /**
     * Pads the frame number to three digits: 7 becomes "007", 42 becomes "042", and 123 stays as
     * is, with no padding from 100 upward. Basepath "seq/img", format "png" and number 7 give
     * "seq/img_007.png", which is then resolved under the article.
     */
    override fun getImageSequenceUrl(sequence: TWXImageSequence?, number: Int): File {
        val num: String =
            if (number < 10) {
                "00$number"
            } else if (number < 100) {
                "0$number"
            } else {
                "$number"
            }
        val fileName = StringBuilder().append(sequence!!.basepath)
            .append("_").append(num).append(".").append(sequence.format).toString()
        return TWXFileLocator.getPathForUrl(fileName, articleFile)
    }

    /**
     * Absolute http or https URLs are returned as they are for streaming. Any other value is
     * resolved as a file under the article. A null url throws.
     */
    override fun getVideoUrlPlayer(element: TWXMovie): String? {
        return if (element.url!!.startsWith("http://")
            || element.url!!.startsWith("https://")
        ) {
            element.url
        } else TWXFileLocator.getPathForUrl(element.url!!, articleFile).toString()
    }

    /**
     * Same rule as getVideoUrlPlayer, applied to sound elements.
     */
    override fun getSoundUrlPlayer(element: TWXSound): String? {
        return if (element.url!!.startsWith("http://")
            || element.url!!.startsWith("https://")
        ) {
            element.url
        } else TWXFileLocator.getPathForUrl(element.url!!, articleFile).toString()
    }

    /**
     * Returns the cached player for the element id, or creates one with an adaptive track selector
     * and caches it. Repeated calls with the same id share one player. It returns null only for a
     * null element, and it needs a live Activity because get() is dereferenced with !!.
     */
    override fun getMovieHolderPlayer(element: TWXTwixlElement?): Player? {
        if (element != null) {
            var player: SimpleExoPlayer? = players[element.id]
            if (player == null) {
                val adaptiveTrackSelectionFactory = AdaptiveTrackSelection.Factory()
                val trackSelector = DefaultTrackSelector(adaptiveTrackSelectionFactory)
                player = ExoPlayerFactory.newSimpleInstance(activity.get()!!, trackSelector)
                players[element.id] = player
            }
            return player
        }
        return null
    }

    /**
     * Returns true only when a player was released and removed. If fewer than two players are
     * cached, or this id has none, nothing changes.
     */
    override fun unbindMovieHolderPlayer(element: TWXTwixlElement?): Boolean {
        if (element != null) {
            //always leave at least one player
            if (players.size >= 2) {
                val player: SimpleExoPlayer? = players[element.id]
                if (player != null) {
                    player.release()
                    players.remove(element.id)
                    return true
                }
            }
        }
        return false
    }

    override fun getWebviewUrl(element: TWXWebviewer): String {
        return TWXFile.getWebviewUrl(element.getUrl()!!, articleFile)
    }

    /**
     * Builds a new handler on every read; nothing is cached.
     */
    override val pdfHandler: TWXPdfIHandler get() {
        return TWXPdfHandler(
            project,
            collection,
            contentItem
        )
    }

    override fun getPdfFile(webviewer: TWXWebviewer?): File {
        return File(getWebviewUrl(webviewer!!).replace("file://", ""))
    }

    /**
     * Dispatches on actionWidget. Slideshow, movie and sound act on the view holder that pagesView
     * finds by id. Weboverlay opens a PDF, a video or a web page. Pagelink builds a tp-pagelink
     * URL. Anything else goes through onUrlReceived.
     */
    override fun onButtonClicked(action: TWXAction?) {
        if (action == null) return
        val currentActivity = activity.get() ?: return
        if (action.actionWidget == "slideshow" && pagesView != null) {
            // A missing holder returns quietly, and unknown options do nothing.
            val itemViewHolder = pagesView!!.getItemViewHolder(action.slideshow) as TWXMultistateViewHolder?
            itemViewHolder ?: return

            when (action.option) {
                "go_to_state" -> itemViewHolder.goTo(action)
                "go_to_next_state" -> itemViewHolder.next(action)
                "go_to_previous_state" -> itemViewHolder.back(action)
                else -> {
                }
            }
        } else if (action.actionWidget == "movie" && pagesView != null) {
            // The movie reference is converted with toInt() into the string key the holders use.
            // Both "start" and "resume" resume playback.
            val itemViewHolder = pagesView!!.getItemViewHolder(action.movie.toInt().toString()) as IVideoViewHolder?
            itemViewHolder ?: return

            when (action.option) {
                "play" -> itemViewHolder.play()
                "pause" -> itemViewHolder.pause()
                "stop" -> itemViewHolder.stop()
                "start", "resume" -> itemViewHolder.resume()
            }
        } else if (action.actionWidget == "sound" && pagesView != null) {
            val itemViewHolder = pagesView!!.getItemViewHolder(action.sound.toInt().toString()) as IVideoViewHolder?
            itemViewHolder ?: return

            // "playResume" toggles: it pauses a playing holder and resumes any other. Sounds have
            // no "start" option.
            when (action.option) {
                "play" -> itemViewHolder.play()
                "pause" -> itemViewHolder.pause()
                "stop" -> itemViewHolder.stop()
                "resume" -> itemViewHolder.resume()
                "playResume" -> if (itemViewHolder.isPlaying()) {
                    itemViewHolder.pause()
                } else {
                    itemViewHolder.resume()
                }
            }

        } else if (action.actionWidget == "weboverlay") {

            // The resolved URL decides the network check and the .mp4 and scheme branches, while
            // PDF detection looks at the raw action.url.
            val webviewUrl = TWXFile.getWebviewUrl(action.url!!, articleFile)

            if (connectionNeededUrl(webviewUrl) && !TWXUtil.hasNetworkConnection(
                    currentActivity
                )
            ) {
                // While offline, remote URLs show a dialog instead of any overlay.
                showNoConnectionDialog(currentActivity)
            } else {
                if (action.url?.endsWith(".pdf") == true) {
                    // Spaces are encoded as %20 before the PDF is handed over, and it opens at
                    // page 0.
                    TWXPdfUtil.handlePdf(
                        project,
                        collection,
                        contentItemLocalFolder,
                        currentActivity,
                        contentItem,
                        action.url!!.replace(" ", "%20"),
                        0
                    )
                } else if (webviewUrl.endsWith(".mp4")) {
                    // Video overlays draw a player from the same cache as page movies, keyed by
                    // this action's id.
                    val playerView = TWXMoviePlayer(currentActivity)
                    playerView.player = getMovieHolderPlayer(action)
                    playerView.loadUrl(webviewUrl, true, 0)
                    playerView.setFullScreenListener(object: TWXMoviePlayer.FullScreenListener {
                        override fun onFullscreenClicked(player: TWXMoviePlayer?) {
                            onFullscreenClicked(player, action)
                        }
                    })
                    // The fullscreen button and the top bar are hidden in this overlay.
                    val buttonFullScreen = playerView.findViewById<View>(R.id.exo_fullscreen)
                    buttonFullScreen.visibility = View.GONE
                    playerView.setTopBarMode(TWXMoviePlayer.TOP_BAR_MODE_HIDE)

                    helper.showOverLay(
                        playerView,
                        helper.getFragmentWidth(),
                        helper.getFragmentHeight(),
                        IHelper.BUTTON_LOCATION_PARENT_TOP_LEFT,
                        Color.BLACK,
                        object : TWXCallback {
                            // Pauses before unbinding. If this is the last cached player, unbind
                            // keeps it.
                            override fun callback() {
                                playerView.pause()
                                unbindMovieHolderPlayer(action)
                            }
                        }
                    )
                } else if (webviewUrl.startsWith("www") || webviewUrl.startsWith("http") || webviewUrl.startsWith(
                        "file"
                    )
                ) {
                    // Opens a fullscreen dialog holding a full-size RelativeLayout. Inside it are
                    // a centred webview of popupW by popupH scaled pixels and a 30-pixel close
                    // button offset 10 pixels from the top-left corner.
                    val context: Context = currentActivity

                    var container = RelativeLayout(context)

                    val param =
                        RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                    container.layoutParams = param

                    val paramWebview = RelativeLayout.LayoutParams(
                        TWXPixelKit.scaledPixel(action.popupW.toFloat(), context),
                        TWXPixelKit.scaledPixel(action.popupH.toFloat(), context)
                    )
                    paramWebview.addRule(RelativeLayout.CENTER_IN_PARENT, 1)

                    val webview = TWXWebView(context)
                    webview.loadUrl(webviewUrl)
                    webview.setBackgroundColor(Color.WHITE)
                    webview.setCustomViewListener(this)

                    webview.layoutParams = paramWebview
                    container.addView(webview)

                    val imageView = ImageView(context)
                    imageView.setImageResource(R.drawable.close_button)
                    imageView.id = R.id.imageView
                    val imageSize = TWXPixelKit.scaledPixel(30f, context)
                    val defaultMargin = TWXPixelKit.scaledPixel(10f, context)
                    val imageLayoutParam = ConstraintLayout.LayoutParams(imageSize, imageSize)
                    imageLayoutParam.topMargin = defaultMargin
                    imageLayoutParam.leftMargin = defaultMargin
                    container.addView(imageView, imageLayoutParam)

                    val dialog = Dialog(
                        context,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen
                    )
                    dialog.addContentView(container, param)
                    dialog.show()

                    // The colour is parsed, then parsed again with backgroundOpacity applied, and
                    // set on the dialog window. requireNonNull throws if the dialog has no window.
                    var backgroundColor = TWXColorKit.parseColor(action.backgroundColor)
                    backgroundColor = TWXColorKit.parseColor(
                        backgroundColor,
                        action.backgroundOpacity
                    )

                    Objects.requireNonNull<Window>(dialog.window)
                        .setBackgroundDrawable(ColorDrawable(backgroundColor))

                    // Any dismissal, whether by the close button or otherwise, destroys the
                    // webview.
                    imageView.setOnClickListener { dialog.dismiss() }
                    dialog.setOnDismissListener { webview.destroy() }

                    webview.setWebViewCallback(object :
                        TWXWebView.TWXCallbackWebViewImpl() {
                        // Handles a new-window request by reading the clicked link's href, falling
                        // back to the hit-test extra. That URL goes to onLoadOverrideWebviewUrl
                        // with external opening requested. Returns true even after an exception
                        // has been logged.
                        override fun onCreateWindow(
                            view: WebView?,
                            resultMsg: Message?
                        ): Boolean {
                            try {
                                val clickedObj = view!!.handler.obtainMessage()
                                view.requestFocusNodeHref(clickedObj)
                                //retrieve the url from the link clicked.
                                val bundle = clickedObj.data
                                val url = bundle.getString("url")
                                if (url != null) {
                                    onLoadOverrideWebviewUrl(url, null, view, true)
                                } else {
                                    val result = view.hitTestResult
                                    onLoadOverrideWebviewUrl(
                                        result.extra,
                                        null,
                                        view,
                                        true
                                    )
                                }
                            } catch (e: Exception) {
                                TWXLogger.error(e)
                            }

                            return true
                        }

                        // Internal links stay in the popup webview. Any other link closes the
                        // dialog first and is then handled by onLoadOverrideWebviewUrl, whose
                        // result is returned.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            url: String?
                        ): Boolean {
                            if (TWXUrlNavigator.isAnInternalLink(url!!)) {
                                return false
                            } else {
                                dialog.dismiss()
                                return onLoadOverrideWebviewUrl(url, null, view, false)
                            }
                        }
                    })
                } else {
                    // URLs that match none of the branches above go through onUrlReceived.
                    onUrlReceived(webviewUrl)
                }
            }
        } else if (action.actionWidget.equals("pagelink", ignoreCase = true)) {
            onUrlReceived("tp-pagelink://" + action.article + "/" + action.page)
        } else {
            onUrlReceived(TWXFile.getWebviewUrl(action.url!!, articleFile))
        }
    }

    /**
     * Checks run in order. A PDF opens through TWXPdfUtil and returns false. An fb or facebook
     * scheme starts an ACTION_VIEW intent and returns false. A tp-device-info URL answers the page
     * through JavaScript and returns true. Any other URL reaches the generic handling below.
     */
    override fun onLoadOverrideWebviewUrl(url: String?, model: TWXWebviewer?, webView: WebView?, shouldOpenExternally: Boolean): Boolean {
        val activity = activity.get() ?: return false
        if (url!!.endsWith(".pdf")) {
            TWXPdfUtil.handlePdf(
                project,
                collection,
                contentItemLocalFolder,
                activity,
                contentItem,
                url.replace(" ", "%20"),
                0
            )
            return false
        } else {
            try {
                val uri = Uri.parse(url)
                if (uri != null && (uri.scheme != null && (uri.scheme.equals("fb", ignoreCase = true)
                        || uri.scheme.equals("facebook", ignoreCase = true)))) {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity.startActivity(intent)
                    return false
                }

                if (uri != null && (uri.scheme != null && (uri.scheme.equals("tp-device-info", ignoreCase = true)))) {
                    // A null UUID or webView throws here. The catch below logs it and execution
                    // falls through to the generic handling.
                    val uuid: String? = TWXDeviceKit.getUUID(activity)

                    val appVersion: String? = TWXReaderSettings.appVersion(activity)
                    val appIdentifier: String? = TWXReaderSettings.appIdentifier(activity)
                    TWXJavaScriptKit.runGetDeviceInfo(
                        uri,
                        webView!!,
                        uuid!!,
                        appVersion,
                        appIdentifier,
                        project.entitlementToken
                    )
                    return true
                }
            } catch (e: Exception) {
                TWXLogger.error(e.toString())
            }

            val shouldLoadUrl: Boolean
            // && binds tighter than ||. The URL goes to onUrlReceived when it is not internal, or
            // when external opening was requested and the model does not ask for inline links. For
            // example, an internal link with shouldOpenExternally false loads in the webview.
            if (shouldOpenExternally && model?.isOpenLinksInline != true || !TWXUrlNavigator.isAnInternalLink(url)) {
                shouldLoadUrl = onUrlReceived(url)
            } else {
                // Loads the URL inline, then flushes cookies so they reach persistent storage.
                webView!!.loadUrl(url)
                val cookieManager = CookieManager.getInstance()
                cookieManager.flush()
                shouldLoadUrl = true
            }
            return shouldLoadUrl

        }
    }

    /**
     * Posts the navigation to the main thread so background callers can trigger it. The boolean
     * result is dropped.
     */
    fun callOnUrlReceived(url: String) {
        Needle.onMainThread().execute {
            onUrlReceived(url)
        }
    }

    /**
     * Always logs and records the exception. An error is shown only for a non-null message, a
     * TWXDetailCollectionActivity host and a visible page fragment. A message containing "NO SUCH
     * FILE" once uppercased is shown as the file_not_exist string, and any other message is shown
     * verbatim.
     */
    override fun onArticlePageException(e: Exception?) {
        TWXLogger.error(e)
        articleException = e

        val activity = activity.get() ?: return
        if (e?.message != null
            && activity is TWXDetailCollectionActivity
            && detailViewPager.isFragmentVisible(detailPage)
        ) {
            if (e.message!!.uppercase(Locale.getDefault()).contains("NO SUCH FILE")) {
                val errorMsg = activity.getString(R.string.file_not_exist)
                activity.displayError(errorMsg)
            } else {
                activity.displayError(e.message)
            }

        }
    }

    private fun showNoConnectionDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        // Not cancelable, so only the OK button closes it.
        builder.setMessage(R.string.error_no_network_connection).setCancelable(false)
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Needs this fragment to be visible in the pager. When a page view exists, the page must also
     * be visible in it.
     */
    override fun isPageVisible(pageNumber: Int): Boolean {
        return if (pagesView != null) {
            pagesView!!.isPageVisible(pageNumber) && detailViewPager.isFragmentVisible(detailPage)
        } else detailViewPager.isFragmentVisible(detailPage)
    }


    /**
     * Custom-view show and hide events are forwarded to the page listener when one is set.
     */
    override fun onHideCustomView(webView: WebView?) {
        listener?.onHideCustomView(webView)
    }

    override fun onShowCustomView(
        view: View?,
        callback: WebChromeClient.CustomViewCallback?,
        webView: WebView?
    ) {
        listener?.onShowCustomView(view, callback, webView)
    }

    override fun onFullscreenClicked(player: TWXMoviePlayer?, element: TWXTwixlElement?) {
        val activity = activity.get() ?: return
        // element must be null or a TWXMovie, since it is cast before either branch. With a
        // player, the fullscreen screen continues from its position, resize mode and transition
        // name. Without one, a movie starts at 0 with RESIZE_MODE_FIT and no transition.
        val movie = element as TWXMovie?
        if (player != null) {
            val displayMode = player.resizeMode
            val playingId = player.videoId
            val currentPosition = player.player!!.currentPosition
            val videoUrl = player.url
            val transitionName = player.transitionName
            TWXNavigator.navigateToFullscreenMovie(activity, displayMode, playingId, currentPosition, videoUrl, transitionName, movie!!.isShowControls, movie.isReturnToPosterFrame, movie.isLoop)
        } else {
            if (element is TWXMovie) {
                TWXNavigator.navigateToFullscreenMovie(
                        activity,
                        AspectRatioFrameLayout.RESIZE_MODE_FIT,
                        element.id,
                        0,
                        getVideoUrlPlayer(element),
                        null,
                        element.isShowControls,
                        element.isReturnToPosterFrame,
                        element.isLoop
                )
            }
        }
    }

    /**
     * Acts only when pagesView exists and the multistate allows fullscreen. Sets fullScreen to
     * true, so later background lookups use full images and the fullscreen cache. This method
     * never resets the flag; setFullscreen does.
     */
    override fun onMultistateDoubleTap(view: TWXMultistateView?, multistate: TWXMultistate?) {
        if (pagesView == null) return
        if (multistate!!.isShowFullscreen) {
            fullScreen = true
            val multistateContainer = TWXMultistateContainer(activity.get())
            multistateContainer.setRecycledViewPool(pool)

            multistateContainer.setBackgroundColor(Color.TRANSPARENT)

            val width = helper.getFragmentWidth().toDouble()
            val height = helper.getFragmentHeight().toDouble()
            // Fits the multistate inside the fragment while keeping its aspect ratio. A 1080x1920
            // fragment and a 540x1200 multistate give min(2.0, 1.6) = 1.6.
            var scale = width / multistate.width
            val verticalScale = height / multistate.height
            scale = Math.min(verticalScale, scale)
            multistateContainer.setRecycledViewPool(pool)
            // Posted, so autoplay starts only after the setup below has run.
            multistateContainer.post {
                if (multistate.isAutoPlay) {
                    multistateContainer.multistateView.startPlaying()
                }
            }
            multistateContainer.setMultistate(multistate, this@TWXPageCollectionViewController, pagesView!!.currentPage, scale)
            // The copy opens on the slide the tapped view was showing.
            multistateContainer.multistateView.goTo(view!!.currentSlide)

            multistateContainer.multistateView.setSwipeAllowed(multistate.isUserInteractionAllowed)
            multistateContainer.multistateView.setTapToPlay(multistate.isTapPlayPause)
            // Double-tapping the copy closes the overlay, and the close callback below stops
            // playback.
            multistateContainer.multistateView.setDoubleTapListener(object: TWXMultistateView.DoubleTapListener {
                override fun onMultistateDoubleTap(player: TWXMultistate?, currentSlide: Int) {
                    helper.closeOverlay()
                }
            })
            helper.showOverLay(
                multistateContainer,
                multistate.getWidth(scale), multistate.getHeight(scale),
                IHelper.BUTTON_LOCATION_PARENT_TOP_LEFT,
                Color.BLACK,
                object : TWXCallback {
                    override fun callback() {
                        multistateContainer.multistateView.stopPlaying()
                    }
                }
            )
        }
    }

    /**
     * Lets the owner switch which background image and cache getBackgroundUrl uses.
     */
    fun setFullscreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    /**
     * Releases every cached player and empties the map. Players requested afterwards are created
     * and cached again.
     */
    fun onDestroy() {
        for ((_, player) in players) {
            player.release()
        }
        players.clear()
    }

    /**
     * Only movies and sounds are tracked. For example, sound A plays and is recorded. A manual
     * start of movie B then pauses A and records B. If B is autoplay, B itself is paused and A
     * keeps playing.
     */
    override fun onPlay(player: Player?, element: TWXTwixlElement?) {
        if (element is TWXMovie || element is TWXSound) {
            if (playerThatIsPlaying == null) {
                playerThatIsPlaying = player
                elementThatIsPlaying = element
            } else {
                if(element is TWXMovie) {
                    if (element.isAutoplay) {
                        player!!.playWhenReady = false
                        return
                    }
                } else {
                        val audioHolder = element as TWXSound
                        if (audioHolder.isAuto) {
                            player!!.playWhenReady = false
                            return
                        }
                    }
                if (playerThatIsPlaying != null) playerThatIsPlaying!!.playWhenReady = false
                playerThatIsPlaying = player
                elementThatIsPlaying = element
            }
        }
    }

    /**
     * Clears the record only when the paused player is the tracked one. Pausing any other player
     * leaves it unchanged.
     */
    override fun onPause(player: Player?, element: TWXTwixlElement?) {
        if (element is TWXMovie || element is TWXSound) {
            if (playerThatIsPlaying == player) {
                playerThatIsPlaying = null
                elementThatIsPlaying = null
            }
        }
    }

    /**
     * Host-side services: the fragment size for overlay layout, showing and closing overlays, and
     * handling non-internal URLs.
     */
    interface IHelper {
        fun getFragmentWidth(): Int
        fun getFragmentHeight(): Int
        /**
         * This class always passes BUTTON_LOCATION_PARENT_TOP_LEFT and black. Its callbacks pause
         * or stop the overlay's playback.
         */
        fun showOverLay(
            view: View,
            childWidth: Int,
            childHeight: Int,
            buttonLocation: Int,
            backgroundColor: Int,
            whenClosed: (TWXCallback)
        )

        /**
         * Its answer becomes onUrlReceived's result for URLs that are not internal.
         */
        fun onLoadURL(url: String): Boolean
        fun closeOverlay()

        /**
         * Only BUTTON_LOCATION_PARENT_TOP_LEFT is used in this class.
         */
        companion object {
            const val BUTTON_LOCATION_PARENT_TOP_LEFT = 0
            const val BUTTON_LOCATION_LEFT_OF_VIEW = 1
            const val BUTTON_LOCATION_IN_TOP_OF_VIEW = 2
            const val BUTTON_LOCATION_ABOVE_OF_VIEW = 3
        }
    }
}
