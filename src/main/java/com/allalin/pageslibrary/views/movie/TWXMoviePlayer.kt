/*
 * Extends ExoPlayer's PlayerView with a top bar of fill, fit and close buttons, a fullscreen
 * button, and tap detection that calls a click listener stored here. A player must be attached
 * with setPlayer before loadUrl, goTo, pause or resume do anything. setPlayer also registers this
 * view as the player's event listener, so playback errors reach ExceptionListener. Play and pause
 * notifications come from this view's own calls, not from player events. The fill and fit buttons
 * set resizeMode, and the setResizeMode override marks the chosen button with a gray tint.
 */
package com.allalin.pageslibrary.views.movie

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.allalin.pageslibrary.R

class TWXMoviePlayer : PlayerView, View.OnClickListener, Player.EventListener {

    /**
     * Written only by loadUrl, and stored even when no player is attached.
     */
    var url: String? = null
        private set
    var videoId: String? = null
        private set

    internal var onPlayListener: OnPlayListener? = null
    internal var fullScreenListener: FullScreenListener? = null
    internal var exceptionListener: ExceptionListener? = null
    private var imageFill: ImageView? = null
    private var imageFit: ImageView? = null
    private var imageClose: ImageView? = null
    /**
     * The last value passed to setTopBarMode. The initial 0 equals TOP_BAR_MODE_SHOW, but no view
     * changes until setTopBarMode runs.
     */
    var topBarMode: Int = 0
        private set

    /**
     * The listener is kept here instead of being given to View. It is called only by the gesture
     * detector on a confirmed single tap, so a double tap does not fire it.
     */
    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        isClickable = true
        this.onClickListener = onClickListener
    }

    private var onClickListener: View.OnClickListener? = null
    private var detector: GestureDetector? = null

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * exo_fullscreen is used without a null check, so the controller layout must contain it. The
     * three images may be null here, but setTopBarMode and setResizeMode dereference them with !!.
     */
    private fun init(context: Context) {

        val imageFull = findViewById<View>(R.id.exo_fullscreen)
        imageFull.setOnClickListener(this)
        imageFill = findViewById(R.id.img_fill_size)
        imageFit = findViewById(R.id.img_fit_size)
        imageClose = findViewById(R.id.img_close)
        imageFit?.setOnClickListener(this)
        imageClose?.setOnClickListener(this)
        imageFill?.setOnClickListener(this)

        detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on the down event lets the detector keep following the gesture, so it
            // can later confirm a tap.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            // A single tap is confirmed only once the double-tap timeout passes without a second
            // tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if (onClickListener != null) {
                    onClickListener!!.onClick(this@TWXMoviePlayer)
                }
                return true
            }
        })
    }

    /**
     * Detaching from the old player before the swap stops it from calling onPlayerError on this
     * view. Passing null just detaches.
     */
    override fun setPlayer(player: Player?) {
        this.player?.removeListener(this)
        super.setPlayer(player)
        player?.addListener(this)
    }

    /**
     * The position is in milliseconds. Nothing happens when no player is attached.
     */
    fun goTo(pos: Long) {
        if (player != null) {
            player!!.seekTo(pos)
        }
    }

    /**
     * Reports playWhenReady, which is the intent to play. It stays true while buffering or after
     * the media ends.
     */
    val isPlaying: Boolean
        get() {
            return if (player != null) {
                player!!.playWhenReady
            } else {
                false
            }
        }

    /**
     * Builds a new progressive source on each call. Repeat mode and playWhenReady are set before
     * prepare, so playback starts with them. The cast requires the attached player to be a
     * SimpleExoPlayer. onPlay fires only when autoPlay is true and a player exists.
     */
    fun loadUrl(url: String?, autoPlay: Boolean, repeatMode: Int, ) {

        this.url = url
        val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "com.allalin.pageslibrary"))
        val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))
        if (player != null) {
            player!!.repeatMode = repeatMode
            player!!.playWhenReady = autoPlay

            (player as SimpleExoPlayer).prepare(videoSource)
            if (autoPlay && onPlayListener != null) {
                onPlayListener!!.onPlay(this)
            }
        }
    }

    /**
     * SHOW and HIDE set every top-bar view. WITHOUT_CLOSE hides only the close button and the
     * first divider and leaves the others as they were. So WITHOUT_CLOSE after HIDE keeps fill and
     * fit gone. Any other value is only recorded.
     */
    fun setTopBarMode( mode : Int){
        topBarMode = mode
        if ( mode == TOP_BAR_MODE_SHOW){
            imageFit!!.visibility = VISIBLE
            imageClose!!.visibility = VISIBLE
            imageFill!!.visibility = VISIBLE
            findViewById<View>(R.id.view).visibility = VISIBLE
            findViewById<View>(R.id.view2).visibility = VISIBLE
            imageFit!!.setBackgroundResource(R.color.video_control_color)
            imageClose!!.setBackgroundResource(R.drawable.left_drawable)
        }else if ( mode == TOP_BAR_MODE_HIDE){
            imageFit!!.visibility = GONE
            imageClose!!.visibility = GONE
            imageFill!!.visibility = GONE
            findViewById<View>(R.id.view).visibility = GONE
            findViewById<View>(R.id.view2).visibility = GONE
        }else if ( mode == TOP_BAR_MODE_WITHOUT_CLOSE){
            imageFit!!.setBackgroundResource(R.drawable.left_drawable)
            imageClose!!.visibility = GONE
            findViewById<View>(R.id.view).visibility = GONE
        }

    }

    /**
     * The close button casts context to Activity, so this view must be inflated with an Activity
     * context.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.exo_fullscreen) {
            if (fullScreenListener != null) {
                fullScreenListener!!.onFullscreenClicked(this)
            }
        } else if (v.id == R.id.img_fill_size) {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else if (v.id == R.id.img_fit_size) {
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        } else if (v.id == R.id.img_close) {
            // Finishing the activity is how the close button closes the video.
            val activity = context as Activity
            activity.finish()
        }
    }

    /**
     * onPause is reported even if playback was already paused.
     */
    fun pause() {
        if (player != null) {
            player!!.playWhenReady = false

            if (onPlayListener != null) {
                onPlayListener!!.onPause(this)
            }
        }
    }

    fun resume() {
        if (player != null) {
            player!!.playWhenReady = true
            if (onPlayListener != null) {
                onPlayListener!!.onPlay(this)
            }
        }
    }

    /**
     * Highlights the active button. For example, RESIZE_MODE_ZOOM tints fill gray and clears fit,
     * and modes other than zoom or fit clear both tints.
     */
    override fun setResizeMode(resizeMode: Int) {
        super.setResizeMode(resizeMode)
        if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
            imageFill!!.backgroundTintList = ColorStateList.valueOf(Color.GRAY)
            imageFit!!.backgroundTintList = null

        } else if (resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT) {
            imageFill!!.backgroundTintList = null

            imageFit!!.backgroundTintList = ColorStateList.valueOf(Color.GRAY)


        } else {
            imageFill!!.backgroundTintList = null
            imageFit!!.backgroundTintList = null
        }
    }

    /**
     * Touches are fed to the detector while intercepting, but super's result is returned, so child
     * controls still receive their events.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (detector != null) {
            detector!!.onTouchEvent(ev)
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * detector is set by init in every constructor. With no click listener, the detector is
     * bypassed.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (onClickListener != null) {
            detector!!.onTouchEvent(ev) || super.onTouchEvent(ev)
        } else super.onTouchEvent(ev)
    }

    fun setOnPlayListener(onPlayListener: OnPlayListener?) {
        this.onPlayListener = onPlayListener
    }

    /**
     * The transition name is derived from the id. For example, id "42" gives "video_player_42".
     */
    fun setVideoId(id: String) {
        videoId = id
        transitionName = "video_player_$id"
    }

    fun setFullScreenListener(fullScreenListener: FullScreenListener?) {
        this.fullScreenListener = fullScreenListener
    }

    fun setExceptionListener(exceptionListener: ExceptionListener?) {
        this.exceptionListener = exceptionListener
    }

    /**
     * icon is a drawable resource id. exo_fullscreen must be an ImageView, or the cast throws.
     */
    fun setFullScreenIcon(icon: Int) {
        val imageView = findViewById<View>(R.id.exo_fullscreen) as ImageView
        imageView.setImageResource(icon)
    }

    /**
     * Of the player callbacks, only onPlayerError acts. The others are intentionally empty.
     */
    override fun onLoadingChanged(isLoading: Boolean) {

    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

    }

    /**
     * With no exception listener set, the error is not handled here.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        if (exceptionListener != null) {
            exceptionListener!!.onVideoException(error)
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

    }

    override fun onPositionDiscontinuity(reason: Int) {

    }

    override fun onRepeatModeChanged(repeatMode: Int) {

    }

    override fun onSeekProcessed() {

    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

    }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {

    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

    }

    /**
     * Fired by loadUrl with autoPlay, by resume and by pause. It does not fire on changes to the
     * player's own state.
     */
    interface OnPlayListener {
        fun onPlay(player: TWXMoviePlayer?)
        fun onPause(player: TWXMoviePlayer?)
    }

    interface FullScreenListener {
        fun onFullscreenClicked(player: TWXMoviePlayer?)
    }

    interface ExceptionListener {
        fun onVideoException(e: ExoPlaybackException?)
    }
    /**
     * Values accepted by setTopBarMode.
     */
    companion object {
        const val TOP_BAR_MODE_SHOW = 0
        const val TOP_BAR_MODE_HIDE = 1
        const val TOP_BAR_MODE_WITHOUT_CLOSE = 2
    }
}
