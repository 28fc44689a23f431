/*
 * Plays one video full screen in an ExoPlayer shown through a TWXMoviePlayer view, configured from
 * intent extras: URI, start position, loop, resize mode, controls, transition name and
 * poster-frame return. onCreate builds the player, loads the URI and seeks to a start position.
 * onSaveInstanceState stores the current position so that a recreated activity resumes there. The
 * activity finishes when the fullscreen-exit icon is clicked, or when playback ends and the
 * poster-frame flag is set. onDestroy releases the ExoPlayer.
 */
package com.allalin.articlelibrary.ui.activities.movie

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer

class TWXFullScreenMovieActivity : TWXBaseActivity(), TWXMoviePlayer.FullScreenListener, Player.EventListener {
    private var player: TWXMoviePlayer? = null
    private var exoPlayer: SimpleExoPlayer? = null
    private var returnToPoster: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to run before content is added, which is why it comes ahead of
        // the setContentView call further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        //init player
        val factory = AdaptiveTrackSelection.Factory()
        // The adaptive factory lets the track selector switch between renditions of different
        // bitrates during playback.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector(factory))

        //get config
        val uri = intent.getStringExtra("movie.player.uri")
        val previousPosition = intent.getLongExtra("movie.player.position", 0L)
        val transition = intent.getStringExtra("movie.transition")
        val loop = intent.getBooleanExtra("movie.loop", false)
        returnToPoster = intent.getBooleanExtra("movie.poster_frame", false)
        val showControls = intent.getBooleanExtra("movie.movie_controls", true)

        //create player
        player = TWXMoviePlayer(this)
        player?.setPlayer(exoPlayer)
        player?.setTopBarMode(TWXMoviePlayer.TOP_BAR_MODE_SHOW)
        player?.setResizeMode(intent.getIntExtra("movie.resize", 0))
        player?.useController = showControls
        player?.setBackgroundColor(Color.BLACK)
        player?.setFullScreenIcon(R.drawable.ic_fullscreen_exit)
        player?.setFullScreenListener(this)
        // Registering the activity routes player events to the callbacks below, but only
        // onPlayerStateChanged acts on them.
        exoPlayer?.addListener(this)

        //load file
        uri?.let {
            // With REPEAT_MODE_ALL a single item restarts instead of reaching STATE_ENDED, so a
            // looping movie never triggers the poster-frame finish.
            if (loop) {
                player?.loadUrl(it, true, Player.REPEAT_MODE_ALL)
            } else {
                player?.loadUrl(it, true, Player.REPEAT_MODE_OFF)
            }

            //when restoring from rotation: start at the previous position, otherwise start from intent position
            if (savedInstanceState != null) {
                player?.goTo(savedInstanceState.getLong(PLAYER_POSITION))
            } else {
                player?.goTo(previousPosition)
            }
        }

        //shared element transition name
        player?.setTransitionName(transition)

        //add player to view and go fullscreen
        setContentView(player)
        // On API 30 and later, the insets controller hides only the status bar. Older versions
        // fall back to the deprecated FLAG_FULLSCREEN window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onDatabaseError(e: Exception?) {
        //NOP
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both fields are set in onCreate, so the !! relies on onCreate having run. The player is
        // released first, and then the view is detached from it.
        exoPlayer!!.release()
        exoPlayer = null
        player!!.setPlayer(null)
    }

    override fun onFullscreenClicked(player: TWXMoviePlayer?) {
        finish()
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // NOP
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        // NOP
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        // NOP
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        TWXLogger.info("PLAYER STATE$playbackState")
        // When returnToPoster is false, the activity stays open after the movie ends until the
        // user leaves it.
        if (playbackState == Player.STATE_ENDED && returnToPoster) {
            finish()
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        // NOP
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        // NOP
    }

    override fun onSaveInstanceState(outState: Bundle) {
        exoPlayer?.let {
            // The position is in milliseconds and is read back in onCreate on recreation. Nothing
            // is saved if the player is already null.
            outState.putLong(PLAYER_POSITION, it.currentPosition)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onSeekProcessed() {
        // NOP
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        // NOP
    }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
        // NOP
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        // NOP
    }

    companion object {
        private const val PLAYER_POSITION = "player.position"
    }
}
