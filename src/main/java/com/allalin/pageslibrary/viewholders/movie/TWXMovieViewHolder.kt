/*
 * A RecyclerView holder that shows one ExoPlayer-backed player view for a movie, sound or
 * web-viewer element of an article page. onBind gets a player and a media URL from the adapter's
 * listener and sets up the view for the element kind; movies start transparent and fade in through
 * onClick. onBackgroundIsLoaded starts delayed autoplay with a Timer that posts onClick to the
 * main thread, and onPause and onReset cancel that timer. The fields wasPlaying and timer carry
 * state between these lifecycle calls. When configured, player state events fade a finished movie
 * back out and rewind it.
 */
package com.allalin.pageslibrary.viewholders.movie

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.interfaces.IVideoViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import java.util.Timer
import java.util.TimerTask

/**
 * The context must be an Activity, because its layout inflater is reached through a cast that
 * throws for any other Context.
 */
class TWXMovieViewHolder(context: Context) : TWXBaseArticleViewHolder<TWXMoviePlayer, TWXTwixlElement>(
    context,
    (context as Activity).layoutInflater.inflate(R.layout.simple_exo_player, null) as TWXMoviePlayer
), Player.EventListener, TWXMoviePlayer.ExceptionListener, TWXMoviePlayer.FullScreenListener, TWXMoviePlayer.OnPlayListener, IVideoViewHolder, View.OnClickListener {

    companion object {
        /**
         * Milliseconds, used by both the fade-in in onClick and the fade-out in
         * onPlayerStateChanged.
         */
        private const val POSTER_FRAME_ANIMATION_DURATION = 500
    }

    /**
     * Set from isPlaying in onPause, set true once autoplay is scheduled, and cleared in onReset;
     * onBackgroundIsLoaded reads it to choose between scheduling, revealing or doing nothing.
     */
    private var wasPlaying = false
    private var element: TWXTwixlElement? = null
    /**
     * Non-null from the moment autoplay is scheduled until onPause or onReset cancels it.
     */
    private var timer: Timer? = null
    interface MovieViewHolderListener {
        fun getMovieHolderPlayer(element: TWXTwixlElement?): com.google.android.exoplayer2.Player?
        fun onPlay(player: com.google.android.exoplayer2.Player?, element: TWXTwixlElement?)
        fun onPause(player: com.google.android.exoplayer2.Player?, element: TWXTwixlElement?)
        fun getVideoUrlPlayer(element: TWXMovie): String?
        fun getSoundUrlPlayer(element: TWXSound): String?
        fun onFullscreenClicked(player: TWXMoviePlayer?, element: TWXTwixlElement?)
        fun unbindMovieHolderPlayer(element: TWXTwixlElement?): Boolean
    }

    private var adapter: TWXArticleRecyclerPageAdapter? = null

    override fun getId(): String {
        // Throws if called before onBind has stored an element.
        return element!!.id
    }

    override fun isPlaying(): Boolean {
        return baseView!!.isPlaying
    }

    override fun onBackgroundIsLoaded() {
        // Proceeds only if media was playing at the last onPause or the element asks for autoplay;
        // for example, a sound with isAuto false that was paused while idle returns here.
        if (!wasPlaying && !((element is TWXMovie && (element as TWXMovie).isAutoplay)
                    || (element is TWXSound && (element as TWXSound).isAuto))
        ) {
            return
        }
        if (element is TWXSound && !wasPlaying) { // auto play sound after delay.
            timer = Timer()
            // Delay is in seconds, so a delay of 2 schedules the task after 2000 ms.
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    // Timer tasks run on a background thread, so the click is posted to the main
                    // looper where view work is allowed; for a sound, onClick toggles, so playback
                    // starts only if it is not already playing.
                    Handler(Looper.getMainLooper()).post { this@TWXMovieViewHolder.onClick(null) }
                }
            }, ((element as TWXSound).delay * 1000).toLong())
            wasPlaying = true
        } else if (element is TWXMovie && !wasPlaying) { // auto play movie after delay.
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    Handler(Looper.getMainLooper()).post { this@TWXMovieViewHolder.onClick(null) }
                }
            }, ((element as TWXMovie).delay * 1000).toLong())
            // Both branches set this, so a later call for the same element skips the timer and
            // takes the reveal branch instead.
            wasPlaying = true
        } else {
            // A movie still at alpha 0 stays hidden until its click fade-in runs.
            if (baseView!!.alpha > 0)
                baseView!!.visibility = View.VISIBLE
            // A pause clears the timer, so this resumes media that was playing then, and not an
            // autoplay that is still pending or has already run.
            if (timer == null) resume()
        }
    }

    override fun onBind(element: TWXTwixlElement, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        this.adapter = adapter
        // Detach this holder from the previous player first so that player no longer delivers
        // state events here.
        if (baseView?.player != null) {
            baseView?.player?.removeListener(this)
            baseView?.player = null
        }
        // The view's player comes from the listener for each element.
        baseView?.player = adapter!!.listener.getMovieHolderPlayer(element)
        baseView?.fullScreenListener = this
        baseView?.setVideoId(element!!.id)
        baseView?.contentDescription = element!!.id
        this.element = element
        if (element is TWXMovie) {
            val urlPlayer: String? = adapter!!.listener.getVideoUrlPlayer(element)
            baseView?.tag = "movie_" + element.id
            baseView?.controllerAutoShow = false
            baseView?.useController = element.isShowControls
            baseView?.setTopBarMode(TWXMoviePlayer.TOP_BAR_MODE_HIDE)
            val loop = if (element.isLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            // onPlayerStateChanged acts only for return-to-poster-frame movies, so the holder
            // listens only then; this throws if the listener supplied no player.
            if (element.isReturnToPosterFrame) {
                baseView!!.player!!.addListener(this)
            } else {
                baseView!!.player!!.removeListener(this)
            }
            // Movies start transparent and wait for onClick to fade them in.
            baseView?.alpha = 0f
            baseView?.setOnClickListener(this)
            baseView?.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
            baseView?.loadUrl(urlPlayer, false, loop)
        } else if (element is TWXWebviewer) {
            // Web viewers show their controller and become visible at once, with no fade.
            val url: String? = adapter!!.listener.getWebviewUrl(element)
            baseView?.setTopBarMode(TWXMoviePlayer.TOP_BAR_MODE_WITHOUT_CLOSE)
            baseView?.loadUrl(url, false, Player.REPEAT_MODE_OFF)
            baseView?.showController()
            baseView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            baseView?.useController = true
            baseView?.visibility = View.VISIBLE
        } else if (element is TWXSound) {
            val urlPlayer: String? = adapter!!.listener.getSoundUrlPlayer(element)
            baseView?.setTopBarMode(TWXMoviePlayer.TOP_BAR_MODE_HIDE)
            val loop = if (element.isLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            baseView?.loadUrl(urlPlayer, false, loop)
            baseView?.setOnClickListener(this)
            baseView?.setBackgroundColor(Color.TRANSPARENT)
            baseView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            baseView?.useController = false
            baseView?.visibility = View.VISIBLE
        }
    }

    override fun onClick(v: View?) {
        if (element is TWXMovie) {
            // Only a movie that is not fully shown reacts; removing the click listener keeps a
            // second tap from starting another fade.
            if (baseView!!.alpha != 1f) {
                baseView!!.alpha = 0f
                baseView!!.setOnClickListener(null)
                // onAnimationCancel calls onAnimationEnd, so this flag makes sure resume runs at
                // most once per fade.
                var isMovieResumed = false
                baseView!!.animate()
                    .alpha(1f)
                    .setDuration(POSTER_FRAME_ANIMATION_DURATION.toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            baseView!!.alpha = 1f

                            if (!isMovieResumed) {
                                this@TWXMovieViewHolder.resume()
                                isMovieResumed = true
                            }

                            // After the fade-in, playback restarts from position 0.
                            baseView!!.goTo(0)
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            onAnimationEnd(animation)
                        }
                    }).start()
            }
        } else if (element is TWXSound) {
            // Sounds toggle between pause and resume-from-start on each click.
            if (this@TWXMovieViewHolder.isPlaying) {
                this@TWXMovieViewHolder.pause()
            } else {
                this@TWXMovieViewHolder.resume()
                baseView?.goTo(0)
            }
        } else {
            // Other elements always resume from position 0.
            this@TWXMovieViewHolder.resume()
            baseView?.goTo(0)
        }
    }

    override fun onDestroy() {
        // Hands the element's player back to the listener before the view drops its own reference.
        if (adapter != null && this.element != null) {
            adapter!!.listener.unbindMovieHolderPlayer(this.element)
        }

        baseView?.onPlayListener = null
        baseView?.player?.removeListener(this)
        baseView?.player = null
    }

    /**
     * Pairs with onStartRescale, which goes through onPause.
     */
    override fun onEndRescale() {
        onResume()
    }

    override fun onFullscreenClicked(player: TWXMoviePlayer?) {
        if (adapter!!.listener != null) adapter!!.listener.onFullscreenClicked(player, element)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
    }

    override fun onPause() {
        // Read before pause(), which would otherwise make isPlaying report false.
        wasPlaying = isPlaying
        pause()

        // rewind auto-playing media that does not loop
        if ((element is TWXMovie && (element as TWXMovie).isAutoplay
                    && !(element as TWXMovie).isLoop)
        ) {
            baseView?.goTo(0)
        } else if (element is TWXSound && (element as TWXSound).isAuto
            && !(element as TWXSound).isLoop
        ) {
            baseView?.goTo(0)
        }
        // Cancelling stops a pending autoplay from firing after the pause. wasPlaying then holds
        // false if the media had not started, so the next onBackgroundIsLoaded schedules it again.
        try {
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
        } catch (exception: Exception) {
        }
    }

    override fun onPause(player: TWXMoviePlayer?) {
        // Forwards the view's pause event with this holder's element to the listener.
        if (adapter != null && adapter!!.listener != null) adapter!!.listener.onPause(
            player!!.player,
            element
        )
    }

    override fun onPlay(player: TWXMoviePlayer?) {
        // Forwards the view's play event with this holder's element to the listener.
        if (adapter != null && adapter!!.listener != null) adapter!!.listener.onPlay(player!!.player, element)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
    }

    override fun onPlayerError(error: ExoPlaybackException) {

    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // The alpha == 1f check keeps an ended movie that is already hidden or fading from
        // starting another fade-out.
        if (playbackState == Player.STATE_ENDED) {
            if (element is TWXMovie && (element as TWXMovie).isReturnToPosterFrame && !(element as TWXMovie).isLoop && baseView!!.alpha == 1f) {
                baseView!!.alpha = 1f
                baseView!!.animate()
                    .alpha(0f)
                    .setDuration(POSTER_FRAME_ANIMATION_DURATION.toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            baseView!!.alpha = 0f
                            // Restoring the click listener, rewinding and pausing lets the next
                            // tap fade the movie in and replay it from the start.
                            baseView!!.setOnClickListener(this@TWXMovieViewHolder)
                            baseView!!.goTo(0)
                            this@TWXMovieViewHolder.pause()
                        }

                        override fun onAnimationCancel(animation: Animator) {
                            onAnimationEnd(animation)
                        }
                    }).start()
            }
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        // Clearing wasPlaying means the next onBackgroundIsLoaded plays only if the element's own
        // autoplay flag is set.
        wasPlaying = false
        pause()
        baseView?.goTo(0)
        if (element is TWXMovie) {
            // Returns a movie to its unbound look: transparent and waiting for a click.
            baseView?.setOnClickListener(this)
            baseView?.alpha = 0f
        }

        try {
            if (timer != null) {
                timer!!.cancel()
                timer = null
            }
        } catch (exception: Exception) {
        }
    }

    override fun onResume() {
    }

    override fun onSeekProcessed() {
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
    }

    override fun onStartRescale() {
        onPause()
    }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray,
        trackSelections: TrackSelectionArray
    ) {

    }

    override fun onUnBind() {
        // Pauses and detaches the player from the view; this holder stays registered as that
        // player's listener until onBind or onDestroy removes it.
        pause()
        baseView?.player = null
    }

    override fun onVideoException(error: ExoPlaybackException?) {
        // Reports player errors from the view to the listener as article page exceptions.
        if (adapter!!.listener != null) adapter!!.listener.onArticlePageException(error)
    }

    override fun pause() {
        baseView?.pause()
    }

    /**
     * play and resume both resume the view; neither rewinds.
     */
    override fun play() {
        baseView?.resume()
    }

    override fun resume() {
        baseView?.resume()
    }

    override fun stop() {
        // stop is pause followed by a rewind to position 0.
        baseView?.pause()
        baseView?.goTo(0)
    }

    init {
        // These listeners are set once here; onDestroy clears the play listener.
        baseView?.exceptionListener = this
        baseView?.onPlayListener = this
        baseView?.setShutterBackgroundColor(Color.TRANSPARENT)
        baseView?.setBackgroundColor(Color.TRANSPARENT)
        // Holders are not recycled, so each one keeps its own element and player binding for its
        // whole life.
        setIsRecyclable(false)
    }
}
