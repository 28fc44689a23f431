/*
 * Shows one state of a multistate at a time inside a ViewFlipper, rotating through three page
 * collection children. Navigation comes from fling gestures, goTo, next or previous calls, and an
 * auto-play timer. Each one picks a target slide and loads a fresh adapter into a neighbouring
 * child, which stays hidden. When that adapter reports its background as loaded through
 * onBackgroundLoaded, the tag's action chooses the in and out animations. The flipper then
 * switches to that child, updates currentSlide and, while playing, schedules the next step.
 * setMultistate must come before any navigation or touch handling, since those paths dereference
 * the multistate and adapter listener with !!.
 */
package com.allalin.pageslibrary.views.multistate

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.ViewFlipper

import androidx.annotation.IntDef
import androidx.recyclerview.widget.RecyclerView

import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.interfaces.OnBackgroundedLoadedListener
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView

import java.util.ArrayList
import java.util.Date
import java.util.Locale

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.math.abs

/**
 * Besides flipping, it acts as the animation listener for its own transitions and as the
 * background-loaded listener for every adapter it creates.
 */
class TWXMultistateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :ViewFlipper(context, attrs), Animation.AnimationListener, OnBackgroundedLoadedListener {

    /**
     * Receives the multistate and the slide shown when the view is double-tapped.
     */
    interface DoubleTapListener{
        fun onMultistateDoubleTap(multistate:TWXMultistate?, currentSlide:Int)
    }

    /**
     * Receives currentSlide each time a transition animation ends.
     */
    interface OnNewPageListener{
        fun onNewPage(page:Int)
    }

    /**
     * Tag placed on each adapter so onBackgroundLoaded knows which slide was loaded, why it was
     * loaded and which child index holds it.
     */
    private class TWXMultistateState(val slideNumber:Int,
                             val action: Int,
                             val index:Int) {

        /**
         * Restricts action parameters to the five constants below; onBackgroundLoaded maps each
         * one to a transition direction or to no animation.
         */
        @IntDef(GO_TO_ACTION, NEXT_ACTION, PREV_ACTION, NEXT_ACTION_AUTO_PLAY, GO_TO_ACTION_ANIMATED)
        @Retention(AnnotationRetention.SOURCE)
        annotation class Action

        /**
         * Captured when the tag is built, which is when loading starts, so auto-play can subtract
         * the load time from the wait before the next slide.
         */
        val startTime:Date = Date()

        companion object {
            const val GO_TO_ACTION = 2
            const val NEXT_ACTION = 0
            const val PREV_ACTION = 1
            const val NEXT_ACTION_AUTO_PLAY = 3
            const val GO_TO_ACTION_ANIMATED = 4
        }

    }

    /**
     * Changes only in onBackgroundLoaded, so while a slide is loading it still holds the old
     * slide, and next or previous steps are computed from that.
     */
    var currentSlide = 0; private set

    private var startScrollX = 0F
    private var startScrollY = 0F
    /**
     * Allows only one fling-driven slide change per gesture; it is cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private var horizontalSwipeCalled = false

    private var newPageListener:OnNewPageListener? = null

    /**
     * Stored value is pushed to every page collection child; children added later do not receive
     * it automatically.
     */
    var scale = 1.0
        set(value) {
            field = value
            for (i in 0 until childCount){
                val child = getChildAt(i)
                if(child is TWXPageCollectionView){
                    child.scale = value
                }
            }
        }
    private var doubleTapListener:DoubleTapListener? = null
    private var backgroundedLoadedListener:OnBackgroundedLoadedListener? = null
    /**
     * When true, a confirmed single tap toggles auto-play on or off.
     */
    private var isTapToPlay = false

    fun setTapToPlay(tapToPlay: Boolean) {
        isTapToPlay = tapToPlay
    }

    /**
     * Forwarded unchanged to every adapter built in updateCurrentView.
     */
    private var pageNumber:Int = 0
    private var multistate:TWXMultistate? = null
    private var adapterListener: TWXArticleRecyclerPageAdapter.AdapterListener? = null
    /**
     * Gates fling navigation and horizontal touch interception; double tap and tap-to-play work
     * without it.
     */
    private var swipeAllowed = false
    private val mDetector: GestureDetector
    private var isPlaying = false
    /**
     * Main-looper handler that runs the auto-play runnable, so slide changes happen on the UI
     * thread.
     */
    private val refresh = Handler(Looper.getMainLooper())
    private var horizontalTouchCalled = false
    /**
     * Uses the auto-play action so that onBackgroundLoaded reschedules the following step once
     * this slide has loaded.
     */
    private val runnable = Runnable {
        nextMultistateState(null, TWXMultistateState.NEXT_ACTION_AUTO_PLAY)
    }

    init {
        // Three children let the next target always be a child other than the displayed one, so it
        // can load hidden while the current one stays visible.
        for (i in 0..2) addView(TWXPageCollectionView(context, 3))
        mDetector = GestureDetector(context, object: GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Returning false ignores the down event when no gesture feature is enabled, so
                // the view does not claim the rest of the gesture.
                return swipeAllowed || doubleTapListener != null || isTapToPlay
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                if(isTapToPlay){
                    if(isPlaying) stopPlaying() else startPlaying()
                }
                return true
            }

            override fun onDoubleTap(e: MotionEvent): Boolean {
                return if (doubleTapListener != null) {
                    doubleTapListener!!.onMultistateDoubleTap(multistate, currentSlide)
                    true
                } else {
                    true
                }
            }

            // A negative distance means the finger moved left, which goes to the next slide. For
            // example, x moving from 200 to 150 gives -50, which is past the 30 px threshold, so
            // the next slide loads.
            private fun doHorizontalMove(horizontalSwipedistance:Float){
                if (horizontalSwipedistance < 0) {
                    if (-horizontalSwipedistance > 30) nextMultistateState(null)
                } else {
                    if (horizontalSwipedistance > 30) previousMultistateState(null)
                }
            }

            override fun onFling(touchMotion: MotionEvent, moveMotion: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (swipeAllowed) {
                    val horizontalSwipedistance = moveMotion.x - touchMotion.x
                    val verticalSwipedistance = moveMotion.y - touchMotion.y
                    // Flings that are more vertical than horizontal are consumed without
                    // navigating.
                    if (abs(horizontalSwipedistance) < abs(verticalSwipedistance)) return true
                    if (horizontalSwipeCalled) return true
                    doHorizontalMove(horizontalSwipedistance)
                    horizontalSwipeCalled = true
                }
                return true
            }
        })
    }

    /**
     * Loads the target into the child after the current one, wrapping to child 0 when the current
     * child is last or not found (-1). For example, with 3 children and current index 2, child 0
     * is used.
     */
    private fun goTo(slide: Int, @TWXMultistateState.Action action: Int) {
        var index = indexOfChild(currentView)
        if (index == childCount - 1 || index < 0) {
            val child = getChildAt(0) as TWXPageCollectionView
            updateCurrentView(child, slide, action)
        } else {
            val child = getChildAt(++index) as TWXPageCollectionView
            updateCurrentView(child, slide, action)
        }
    }

    /**
     * Style names are compared in lower case, and "curl" is handled exactly like "flip". Flip
     * shrinks the old view horizontally around x = width/2 and then grows the new one after a
     * start offset of half the transition duration. A null style gives a plain fade, but with zero
     * duration.
     */
    private fun getAnimation(transitionStyle: String?, isIn: Boolean, fromLeftToRight: Boolean): Animation {
        val animation: Animation
        animation = if (transitionStyle?.lowercase(Locale.ENGLISH) == "crossfade") {
            if (isIn) {
                AlphaAnimation(0f, 1f).apply { interpolator = AccelerateInterpolator() }
            } else {
                AlphaAnimation(1f, 0f).apply { interpolator = AccelerateInterpolator() }
            }
        } else if (transitionStyle?.lowercase(Locale.ENGLISH) == "curl") {
            // Recursive call returns an animation whose duration and listener are then overwritten
            // below.
            getAnimation("flip", isIn, fromLeftToRight)
        } else if (transitionStyle?.lowercase(Locale.ENGLISH) == "flip") {
            if (isIn) {
                ScaleAnimation(0f, 1f, 1f, 1f, (width / 2).toFloat(), 1f).apply {
                    startOffset = multistate!!.getTransitionDuration().toInt()/2.toLong()
                }
            } else {
                ScaleAnimation(1f, 0f, 1f, 1f, (width / 2).toFloat(), 1f)
            }
        } else if (transitionStyle?.lowercase(Locale.ENGLISH) == "push") {
            if (isIn) {
                if (fromLeftToRight) TranslateAnimation((-width).toFloat(), 0f, 0f, 0f)
                else TranslateAnimation(width.toFloat(), 0f, 0f, 0f)
            } else {
                if (fromLeftToRight) TranslateAnimation(0f, width.toFloat(), 0f, 0f)
                else TranslateAnimation(0f, -width.toFloat(), 0f, 0f)
            }
        } else if (transitionStyle != null && transitionStyle.lowercase(Locale.ENGLISH) != "none") {
            // unknown styles keep the view fully visible
            AlphaAnimation(1f, 1f)
        } else {
            if (isIn) AlphaAnimation(0f, 1f)
            else AlphaAnimation(1f, 0f)
        }
        // A null style or a negative transition duration gives an instant switch. For example,
        // with a duration of 800 ms, flip and curl get 400 ms each way, and crossfade gets 800 ms
        // out and 400 ms in.
        if (transitionStyle != null && multistate!!.getTransitionDuration() >= 0) {
            if (transitionStyle.lowercase(Locale.ENGLISH) == "flip" || transitionStyle.lowercase(Locale.ENGLISH) == "curl") {
                animation.duration = (multistate!!.getTransitionDuration().toInt() / 2).toLong()
            } else {
                animation.duration = multistate!!.getTransitionDuration().toLong()
            }
            if (transitionStyle.lowercase(Locale.ENGLISH) == "crossfade" && isIn) animation.duration = (multistate!!.getTransitionDuration().toInt()/2).toLong()
            if(transitionStyle.lowercase(Locale.ENGLISH) == "none") animation.duration = 0
        } else animation.duration = 0
        // Attaching this lets onAnimationEnd report the newly shown slide.
        animation.setAnimationListener(this)
        return animation
    }

    fun nextMultistateState(action:TWXAction?) = nextMultistateState(action, TWXMultistateState.NEXT_ACTION)

    /**
     * Uses the action's loop flag when an action is given, otherwise the multistate's flag. From
     * slide 0 with looping on and 5 states, the target becomes 4. The previous child is used,
     * wrapping from child 0 to the last child.
     */
    fun previousMultistateState(action: TWXAction?) {
        val loop = if (action != null) action.isLoop else multistate!!.isLoop
        var curSlide = currentSlide
        if (curSlide == 0 && !loop) return
        if (curSlide == 0) curSlide = multistate!!.getStates().size
        curSlide -= 1
        val currentIndex = indexOfChild(currentView)
        if (currentIndex == 0) {
            val child = getChildAt(childCount - 1) as TWXPageCollectionView
            updateCurrentView(child, curSlide, TWXMultistateState.PREV_ACTION)
        } else {
            val child = getChildAt(currentIndex - 1) as TWXPageCollectionView
            updateCurrentView(child, curSlide, TWXMultistateState.PREV_ACTION)
        }
    }

    fun goTo(slide: Int) = goTo(slide, TWXMultistateState.GO_TO_ACTION)

    /**
     * Finds the first state whose name equals the action's slide, ignoring case, and falls back to
     * slide 0 when none matches. The change uses the same left-to-right animation as a previous
     * step.
     */
    fun goTo(action: TWXAction) {
        val slide = action.slide
        // first state whose name matches, ignoring case; defaults to the first state
        var index = 0
        for (i in 0 until multistate!!.getStates().size) {
            if (multistate!!.getStates()[i].name.equals(slide, true)) {
                index = i
                break
            }
        }
        goTo(index, TWXMultistateState.GO_TO_ACTION_ANIMATED)
    }

    private fun setInAnimation(transitionStyle: String?, fromLeftToRight: Boolean) {
        val animation = getAnimation(transitionStyle, true, fromLeftToRight)
        setInAnimation(animation)
    }

    private fun setOutAnimation(transitionStyle: String?, fromLeftToRight: Boolean) {
        val animation = getAnimation(transitionStyle, false, fromLeftToRight)
        setOutAnimation(animation)
    }

    /**
     * Only stores references; no slide is loaded until a navigation call runs. The listener must
     * be non-null before updateCurrentView runs.
     */
    fun setMultistate(multistate:TWXMultistate?, listener:TWXArticleRecyclerPageAdapter.AdapterListener?, pageNumber:Int){
        this@TWXMultistateView.multistate = multistate
        adapterListener = listener
        this@TWXMultistateView.pageNumber = pageNumber
    }

    fun setNewPageListener(newPageListener: OnNewPageListener?) {
        this.newPageListener = newPageListener
    }

    fun setDoubleTapListener(doubleTapListener: DoubleTapListener?) {
        this.doubleTapListener = doubleTapListener
    }

    fun setBackgroundedLoadedListener(backgroundedLoadedListener: OnBackgroundedLoadedListener?) {
        this.backgroundedLoadedListener = backgroundedLoadedListener
    }

    fun setSwipeAllowed(swipeAllowed: Boolean) {
        this.swipeAllowed = swipeAllowed
    }

    /**
     * Replaces the child's adapter with one for the target state and tags it with its slide,
     * action and child index. The child is hidden until its background loads; the actual flip
     * happens in onBackgroundLoaded, not here.
     */
    private fun updateCurrentView(view: TWXPageCollectionView, goToSlide:Int, @TWXMultistateState.Action action:Int) {
        val state = multistate!!.getStates()[goToSlide]
        val index = indexOfChild(view)
        view.clearAdapter()
        val adapter = TWXArticleRecyclerPageAdapter(context, state, adapterListener!!, pageNumber)
        adapter.setBackgroundedLoadedListener(this)
        adapter.tag = TWXMultistateState(goToSlide, action, index)
        view.setAdapter(adapter)
        view.setVisibility(INVISIBLE)
    }

    /**
     * Applies a reset to every page child, passing this view along.
     */
    fun onReset(animated:Boolean) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is TWXPageCollectionView) child.onReset(animated, this)
        }
    }

    fun onPause() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is TWXPageCollectionView) child.onPause()
        }
    }

    fun onResume() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is TWXPageCollectionView) child.onResume()
        }
    }

    /**
     * Stops auto-play and drops every child's adapter; the view needs a new navigation call before
     * it shows content again.
     */
    fun destroy() {
        isPlaying = false
        refresh.removeCallbacks(runnable)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is TWXPageCollectionView) child.clearAdapter()
        }
    }

    /**
     * If the superclass detach throws, the exception is swallowed and auto-play is stopped.
     */
    override fun onDetachedFromWindow() = try {
        super.onDetachedFromWindow()
    } catch (e:Exception){
        stopPlaying() // if detaching fails, don't autoPlay anymore
    }

    /**
     * Adapters without a state tag are ignored entirely, including the forward to the outer
     * listener. Next steps slide right to left, plain goTo switches instantly, and previous or
     * animated goTo steps slide left to right. Setting displayedChild is what starts the chosen
     * animations.
     */
    override fun onBackgroundLoaded(adapter: TWXArticleRecyclerPageAdapter?) {
        if (adapter != null && adapter.tag is TWXMultistateState) {
            val tag = adapter.tag as TWXMultistateState
            when (tag.action) {
                TWXMultistateState.NEXT_ACTION, TWXMultistateState.NEXT_ACTION_AUTO_PLAY -> {
                    setInAnimation(multistate!!.transitionStyle, false)
                    setOutAnimation(multistate!!.transitionStyle, false)
                }
                TWXMultistateState.GO_TO_ACTION -> {
                    setInAnimation(null, false)
                    setOutAnimation(null, false)
                }
                TWXMultistateState.GO_TO_ACTION_ANIMATED, TWXMultistateState.PREV_ACTION -> {
                    setInAnimation(multistate!!.transitionStyle, true)
                    setOutAnimation(multistate!!.transitionStyle, true)
                }
            }
            displayedChild = tag.index
            currentSlide = tag.slideNumber
            if (isPlaying && tag.action == TWXMultistateState.NEXT_ACTION_AUTO_PLAY) {
                // Auto-play stops at the last slide unless the multistate loops; the loop flag of
                // an action is not consulted here.
                if (currentSlide == multistate!!.getStates().size - 1 && !multistate!!.isLoop) stopPlaying()
                else {
                    val loadTime = Date().time - tag.startTime.time
                    // For example, with an interval of 3000 ms, a transition of 500 ms and a load
                    // time of 200 ms, the next step runs in 3300 ms. If loading took longer than
                    // the total, the next step is posted immediately.
                    val timeLeft = abs(multistate!!.getInterval() + multistate!!.getTransitionDuration()).toLong() - loadTime
                    refresh.postDelayed(runnable, if (timeLeft < 0) 0 else timeLeft)
                }
            }
            if(backgroundedLoadedListener != null) backgroundedLoadedListener!!.onBackgroundLoaded(adapter)
        }
    }

    /**
     * On the first move of a gesture, if it is mostly horizontal and a slide exists in that
     * direction (or the multistate loops), ancestors are asked not to intercept. A positive
     * xDistance means the finger moved left, toward the next slide. horizontalTouchCalled is set
     * on every move, so the check runs only once per gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (swipeAllowed) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startScrollY = event.y
                    startScrollX = event.x
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!horizontalTouchCalled && swipeAllowed) {
                        val xDistance = startScrollX - event.x
                        val yDistance = startScrollY - event.y
                        if (abs(xDistance) > abs(yDistance)) {
                            //first swipe
                            if (multistate!!.isLoop) TWXViewHelper.requestDissalowViews(this, true)
                            else if (xDistance < 0 && currentSlide != 0) TWXViewHelper.requestDissalowViews(this, true)
                            else if (xDistance > 0 && currentSlide != multistate!!.getStates().size - 1) TWXViewHelper.requestDissalowViews(this, true)
                        }
                    }
                    horizontalTouchCalled = true
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    horizontalTouchCalled = false
                    horizontalSwipeCalled = false
                }
            }
        }
        return mDetector.onTouchEvent(event)
    }

    /**
     * Feeds the detector first so it sees the down event even when a child handles it. The gesture
     * is taken over only on a mostly horizontal move toward an existing slide; vertical moves stay
     * with the children. After interception, later events arrive in onTouchEvent.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        mDetector.onTouchEvent(event)
        if (swipeAllowed) when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startScrollY = event.y
                startScrollX = event.x
            }
            MotionEvent.ACTION_MOVE -> {
                val xDistance = startScrollX - event.x
                val yDistance = startScrollY - event.y
                if (abs(xDistance) > abs(yDistance)) {
                    //first swipe
                    if(multistate!!.isLoop) TWXViewHelper.requestDissalowViews(this, true)
                    else if (xDistance < 0 && currentSlide != 0) TWXViewHelper.requestDissalowViews(this, true)
                    else if (xDistance > 0 && currentSlide != multistate!!.getStates().size - 1) TWXViewHelper.requestDissalowViews(this, true)
                    else return false
                    horizontalTouchCalled = true
                    return true
                } else return false
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                horizontalTouchCalled = false
                horizontalSwipeCalled = false
            }
            else    -> return false
        }
        return false
    }

    /**
     * At the last slide without looping, nothing happens; with looping, it wraps to 0. For
     * example, with 4 states at slide 3 and looping on, slide 0 is loaded.
     */
    private fun nextMultistateState(action: TWXAction?, @TWXMultistateState.Action actionId:Int) {
        val loop = if (action != null) action.isLoop else multistate!!.isLoop
        val curSlide = currentSlide
        if (multistate!!.getStates().size - 1 == curSlide && !loop) return
        val s = if (curSlide == multistate!!.getStates().size - 1) 0 else curSlide + 1
        goTo(s, actionId)
    }

    /**
     * The first step waits delay plus interval; later steps are scheduled from onBackgroundLoaded.
     * The isPlaying guard prevents posting the runnable twice.
     */
    fun startPlaying(){
        if(!isPlaying){
            isPlaying = true
            refresh.postDelayed(runnable, multistate!!.getDelay() + multistate!!.getInterval())
        }
    }

    /**
     * Removes any pending step even when already stopped, so a load finishing later will not
     * reschedule, because isPlaying is false.
     */
    fun stopPlaying(){
        if(isPlaying) isPlaying = false
        refresh.removeCallbacks(runnable)
    }

    /**
     * Applies the listener to the flipper and to each current child, so taps on a page reach it
     * too.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        for (i in 0 until childCount) getChildAt(i).setOnClickListener(l)
    }

    /**
     * Builds a new list on each read; children that have never been loaded, or that hold another
     * adapter type, are left out.
     */
    val adapters:MutableList<TWXArticleRecyclerPageAdapter>
        get() {
            val list = ArrayList<TWXArticleRecyclerPageAdapter>()
            for(i in 0 until  childCount){
                val view = getChildAt(i)
                if(view is TWXPageCollectionView && view.adapter is TWXArticleRecyclerPageAdapter){
                    list.add(view.adapter as TWXArticleRecyclerPageAdapter)
                }
            }
            return list
        }

    /**
     * Shares one view pool among all page children.
     */
    fun setRecycledViewPool(pool:RecyclerView.RecycledViewPool?) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is TWXPageCollectionView) child.setRecycledViewPool(pool)
        }
    }

    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
    /**
     * Both the in and out animations use this listener, so each one that ends reports the current
     * slide.
     */
    override fun onAnimationEnd(animation: Animation) {
        if(newPageListener != null) newPageListener!!.onNewPage(currentSlide)
    }


}
