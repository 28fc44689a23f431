/*
 * Requests audio focus for a caller and turns each later focus change into a resume or pause call
 * on that caller's callback. The singleton keeps the audio manager and the last request or
 * listener, and abandonAudioFocus releases whichever of these setAudioFocus stored. On API 26 and
 * above it builds an AudioFocusRequest; below that it registers a plain listener on the music
 * stream. Each setAudioFocus call replaces the stored request or listener, so only the latest one
 * can be released.
 */
package com.allalin.pageslibrary.helper

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Build

object TWXAudioFocusHelper {
    private var mAudioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    private var audioFocusChangeListener: OnAudioFocusChangeListener? = null
    fun setAudioFocus(context: Context, audioFocusCallback: TWXAudioFocusCallback) {
        mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Because delayed gain is accepted, focus may be granted later and arrive through the
            // listener as AUDIOFOCUS_GAIN.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { focusChange ->
                        when (focusChange) {
                            // A duck-allowed transient loss is treated like a gain, so audio
                            // resumes rather than being paused or lowered.
                            AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> audioFocusCallback.onResumeAudio()
                            AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> audioFocusCallback.onPauseAudio()
                            else -> {
                            }
                        }
                    }
                    .build()
            // The request's result is ignored, so the callback fires only on later focus changes,
            // not for this initial grant.
            mAudioManager!!.requestAudioFocus(audioFocusRequest!!)
        } else {
            audioFocusChangeListener = OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> audioFocusCallback.onResumeAudio()
                    AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> audioFocusCallback.onPauseAudio()
                    else -> {
                    }
                }
            }
            mAudioManager!!.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    fun abandonAudioFocus() {
        // Before any setAudioFocus call both fields are null, so this does nothing.
        if (audioFocusRequest != null || audioFocusChangeListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The local copy gives a non-null value the compiler can smart-cast, since the
                // field is a mutable var.
                val request = audioFocusRequest
                if (mAudioManager != null && request != null) {
                    mAudioManager!!.abandonAudioFocusRequest(request)
                }
            } else {
                if (mAudioManager != null) {
                    mAudioManager!!.abandonAudioFocus(audioFocusChangeListener)
                }
            }
        }
    }

    /**
     * Implemented by callers so they can start or stop their own playback as focus moves.
     */
    interface TWXAudioFocusCallback {
        fun onResumeAudio()
        fun onPauseAudio()
    }
}
