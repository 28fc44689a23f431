/*
 * Plays an image sequence in an ImageView, decoding one frame file at a time. onBind shows the
 * starting frame through Picasso and builds a runnable that steps the frame index on a main-thread
 * handler; runAutoPlay and stopAutoPlay post and remove it, guarded by autoplayTriggered. When
 * swiping is allowed, horizontal drags add up in totalX, which maps to a frame index, and taps
 * toggle playback. Frames come as files from the adapter's listener and are decoded into one
 * reused bitmap, and renderImageSequence redraws only when the index has changed.
 */
package com.allalin.pageslibrary.viewholders.imageSequence

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException

class TWXImageSequenceViewHolder(context: Context) :
    TWXBaseArticleViewHolder<ImageView, TWXImageSequence>(context, ImageView(context)),
    View.OnTouchListener {

    /**
     * Uses the main looper, so the autoplay ticks run on the UI thread where the ImageView is
     * updated.
     */
    private val refresh: Handler = Handler(Looper.getMainLooper())
    /**
     * Fed by onTouch; its listener moves the frame index on scroll and toggles autoplay on a
     * confirmed single tap.
     */
    private val mGestureDetector = GestureDetector(context, GestureListener(), null, true)
    /**
     * Each new frame is decoded into this bitmap through inBitmap, so it is not reallocated per
     * frame.
     */
    private var bitmap: Bitmap? = null
    private var runnable: Runnable? = null
    private var sequence: TWXImageSequence? = null
    /**
     * The last rendered index; renderImageSequence compares image with it to skip decoding the
     * same frame again.
     */
    private var previousImage: Int = 0
    private var startScrollX: Float = 0f
    private var startScrollY: Float = 0f
    /**
     * Set once the drag direction has been passed on to the parents during a gesture; reset on up
     * or cancel.
     */
    private var requestDissalow: Boolean = false
    private var image: Int = 0
    /**
     * True while the runnable is scheduled by runAutoPlay, so a repeated resume or tap does not
     * post it twice.
     */
    private var autoplayTriggered: Boolean = false
    /**
     * Drag position in pixels along a strip made of every frame side by side; dividing it by the
     * width of one frame gives image.
     */
    private var totalX: Double = 0.0
    private var adapter: TWXArticleRecyclerPageAdapter? = null
    /**
     * Kept between frames so that, once the size is known, later frames decode straight into the
     * existing bitmap.
     */
    private var mBitmapOptions: BitmapFactory.Options? = null

    init {
        baseView?.setOnTouchListener(this)
    }

    /**
     * The first call, or a call with isNewDimension, reads only the bounds, allocates an ARGB_8888
     * bitmap of that size and decodes the frame into it unscaled at sample size 1. Other calls
     * decode into the existing bitmap. If BitmapFactory throws IllegalArgumentException because
     * inBitmap cannot be reused, such as for a frame of another size, the method retries through
     * the first path. Other failures go to the listener's onArticlePageException.
     */
    private fun loadImageFromSD(isNewDimension: Boolean, f: File) {
        try {
            if (mBitmapOptions == null || isNewDimension) {
                mBitmapOptions = BitmapFactory.Options()
                mBitmapOptions!!.inJustDecodeBounds = true
                var stream = FileInputStream(f)
                // With inJustDecodeBounds set, this decode only fills outWidth and outHeight, and
                // it consumes the stream, so the file is opened again for the real decode.
                BitmapFactory.decodeStream(stream, null, mBitmapOptions)
                stream.close()

                bitmap = Bitmap.createBitmap(mBitmapOptions!!.outWidth, mBitmapOptions!!.outHeight,
                        Bitmap.Config.ARGB_8888)
                mBitmapOptions!!.inJustDecodeBounds = false
                mBitmapOptions!!.inBitmap = bitmap
                mBitmapOptions!!.inSampleSize = 1
                mBitmapOptions!!.inScaled = false
                stream = FileInputStream(f)
                BitmapFactory.decodeStream(stream, null, mBitmapOptions)
                stream.close()
            } else {
                mBitmapOptions!!.inBitmap = bitmap
                try {
                    val stream = FileInputStream(f)
                    bitmap = BitmapFactory.decodeStream(stream, null, mBitmapOptions)
                    stream.close()
                } catch (exc: IllegalArgumentException) {
                    loadImageFromSD(true, f)
                } catch (exc: FileNotFoundException) {
                    adapter!!.listener.onArticlePageException(exc)
                }
            }
        } catch (e: Exception) {
            adapter!!.listener.onArticlePageException(e)
        }
    }

    /**
     * previousImage is updated before the load, so a frame that fails is not tried again until the
     * index moves.
     */
    private fun renderImageSequence() {
        if (image != previousImage) {
            previousImage = image
            try {
                val f = adapter!!.listener.getImageSequenceUrl(sequence, image)
                loadImageFromSD(false, f!!)
                baseView?.setImageBitmap(bitmap)
            } catch (e: Exception) {
                adapter!!.listener.onArticlePageException(e)
            }

        }
    }

    /**
     * getImageSequenceUrl maps a sequence and a zero-based frame index, from 0 to count - 1, to
     * the file for that frame.
     */
    interface Listener {
        fun getImageSequenceUrl(sequence: TWXImageSequence?, number: Int): File?
    }

    /**
     * Requires onBind to have set sequence and runnable. The first tick waits delay plus interval;
     * each later tick waits interval alone.
     */
    private fun runAutoPlay() {
        if (sequence!!.isAutoPlay && !autoplayTriggered) {
            autoplayTriggered = true
            refresh.postDelayed(runnable!!,
                    (sequence!!.delay + sequence!!.interval).toLong())
        }
    }

    /**
     * Clearing the flag lets a later runAutoPlay schedule the runnable again.
     */
    private fun stopAutoPlay() {
        autoplayTriggered = false
        refresh.removeCallbacks(runnable!!)
    }

    /**
     * Throws until onBind has set sequence.
     */
    override fun getId(): String {
        return sequence!!.id
    }

    override fun onBackgroundIsLoaded() {
        // No ops
    }

    override fun onBind(element: TWXImageSequence, adapter: TWXArticleRecyclerPageAdapter,
                        showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        this.sequence = element
        this.adapter = adapter
        val urlString = adapter!!.listener.getImageSequenceUrl(this.sequence, if (element.isReverse) element.count - 1 else 0)
        // The first frame (the last one of a reverse sequence) is loaded through Picasso as the
        // initial image.
        Picasso.get().load(urlString!!).into(baseView)
        if (element!!.isReverse) {
            // Puts the drag position at the far end of the strip, the same maxWidth used in
            // onScroll. For example, width 1000 and 30 frames give 1000 / 30 = 33 and 33 * 30 - 1
            // = 989, and 989 / 33 maps to frame 29.
            totalX = (element.width.toInt() / element.count * element.count - 1).toDouble()
            image = element.count - 1
            previousImage = image
        } else {
            // A recycled holder may still hold another sequence's position.
            totalX = 0.0
            image = 0
            previousImage = 0
        }
        // A recycled holder may still step another sequence, so its runnable is stopped first.
        if (runnable != null) stopAutoPlay()
        runnable = object : Runnable {
            override fun run() {
                val maxIndex = element.count - 1
                // Each tick moves one frame, backwards for reverse sequences.
                if (element.isReverse)
                    image--
                else
                    image++

                if (element.isLoop) {
                    // A looping sequence wraps past either end to the other end and always
                    // reschedules.
                    if (image > maxIndex) {
                        image = 0
                    } else if (image < 0) {
                        image = maxIndex
                    }
                    renderImageSequence()
                    // The runnable posts itself again, so the chain runs until stopAutoPlay or
                    // onDestroy removes it.
                    refresh.postDelayed(runnable!!, element.interval.toLong())
                } else if (image <= maxIndex && image >= 0) {
                    renderImageSequence()
                    refresh.postDelayed(runnable!!, element.interval.toLong())
                }
            }
        }

        runAutoPlay()
    }

    /**
     * Only the bitmap reference is released; the frame index, the decode options and any scheduled
     * tick are left as they are.
     */
    override fun onUnBind() {
        bitmap = null
    }

    override fun onPause() {
        stopAutoPlay()
    }

    /**
     * Playback continues from the current frame, because pausing keeps image.
     */
    override fun onResume() {
        runAutoPlay()
    }

    /**
     * Stops playback without moving image back to the starting frame.
     */
    override fun onReset(animated: Boolean, sender: Any?) {
        stopAutoPlay()
    }

    /**
     * Removes pending ticks directly, so autoplayTriggered keeps its value, and clears the
     * displayed image.
     */
    override fun onDestroy() {
        refresh.removeCallbacks(runnable!!)
        baseView?.setImageBitmap(null)
    }

    override fun onStartRescale() {
        // No ops
    }

    override fun onEndRescale() {
        // No ops
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * Acts only on sequences without autoplay. distanceX is the move since the last event and
         * is positive when the finger moves left; it is flipped for reverse sequences. It is added
         * to totalX, which is wrapped when looping and clamped to 0..maxWidth otherwise. For
         * example, width 1000 and 30 frames give canvasWidth 33 and maxWidth 989, and totalX 100
         * selects frame 3.
         */
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float,
                              distanceY: Float): Boolean {
            var distX = distanceX
            if (!sequence!!.isAutoPlay) {
                val contentWidth = sequence!!.width.toInt()
                val canvasWidth = contentWidth / sequence!!.count
                val maxWidth = canvasWidth * sequence!!.count - 1
                if (sequence!!.isReverse) distX = -distX
                if (sequence!!.isLoop) {
                    if (totalX + distX > maxWidth) totalX = 0.0
                    else if (totalX + distX < 0) totalX = maxWidth.toDouble()
                    else totalX += distX.toDouble()
                } else {
                    if (totalX + distX > maxWidth) totalX = maxWidth.toDouble()
                    else if (totalX + distX < 0) totalX = 0.0
                    else totalX += distX.toDouble()
                }
                image = (totalX / canvasWidth).toInt()
            }
            // Nothing is drawn here; onTouch renders the new index on the same move event, after
            // the detector returns.
            return super.onScroll(e1, e2, distX, distanceY)
        }

        /**
         * A tap stops a scheduled autoplay and otherwise starts it; runAutoPlay still ignores
         * sequences that are not autoplay.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (autoplayTriggered) stopAutoPlay()
            else runAutoPlay()
            return super.onSingleTapConfirmed(e)
        }
    }

    /**
     * When swiping is allowed, every event goes to the gesture detector first and then to the
     * direction handling below. Autoplay sequences with tap play/pause use the detector only for
     * taps. Every other touch returns false.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        return when {
            sequence!!.isAllowSwiping -> {
                val retVal = mGestureDetector.onTouchEvent(motionEvent)
                when (motionEvent.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> requestDissalow = false
                    MotionEvent.ACTION_DOWN -> {
                        TWXViewHelper.requestDisallowHorizontalViews(baseView, true)
                        startScrollX = motionEvent.x
                        startScrollY = motionEvent.y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val isHorizontal = TWXViewHelper.isScrollingHorizontally(
                            adapter!!.density, startScrollY, startScrollX,
                            motionEvent, 10)
                        // isHorizontal stays null until the helper decides on a direction. The
                        // first decision is passed to requestDissalowVerticalViews once, and
                        // requestDissalow blocks repeats until up or cancel.
                        if (!requestDissalow && isHorizontal != null) {
                            if (isHorizontal) {
                                TWXViewHelper.requestDissalowVerticalViews(baseView,
                                        true)
                            } else {
                                TWXViewHelper.requestDissalowVerticalViews(baseView,
                                        false)
                            }
                            requestDissalow = true
                        }
                        // Runs after the detector, so the index that onScroll set for this move is
                        // rendered at once.
                        renderImageSequence()
                    }
                }
                // onDown returns true, so the detector reports the down event as handled and the
                // view keeps getting the rest of the gesture.
                retVal
            }
            sequence!!.isAutoPlay && sequence!!.isTapPlayPause -> {
                // Delegate tap events to our gesture detector
                return mGestureDetector.onTouchEvent(motionEvent)
            }
            else -> false
        }
    }

}
