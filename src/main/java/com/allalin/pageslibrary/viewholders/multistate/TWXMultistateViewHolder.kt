package com.allalin.pageslibrary.viewholders.multistate

import android.content.Context
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.interfaces.OnBackgroundedLoadedListener
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.multistate.TWXMultistateContainer
import com.allalin.pageslibrary.views.multistate.TWXMultistateView

/**
 * ViewHolder for [com.allalin.pageslibrary.views.multistate.TWXMultistateView]. This
 * viewholder is in play with [TWXMultistate].
 */
class TWXMultistateViewHolder(context: Context): TWXBaseArticleViewHolder<TWXMultistateContainer, TWXMultistate>(context,TWXMultistateContainer(context)),
    TWXMultistateView.DoubleTapListener, OnBackgroundedLoadedListener {

    /**
     * @property adapter is the TWXArticleRecyclerPageAdapter this viewholder is bound to
     */
    private var adapter: TWXArticleRecyclerPageAdapter? = null
    /**
     * @property isFirstLoad makes sure the background loaded callback is only forwarded once per load
     */
    private var isFirstLoad = false
    /**
     * @property multistate multistate from [com.allalin.pageslibrary.models.TWXTwixlElement]
     */
    private var multistate: TWXMultistate? = null
    /**
     * @property backgroundedLoadedListener listener for all on background loaded functions
     */
    private var backgroundedLoadedListener: OnBackgroundedLoadedListener? = null

    /**
     * Returns the index of the state whose name matches initialSlide, ignoring case. The loop
     * never breaks, so with duplicates the last match wins, e.g. states "A","b","B" with
     * initialSlide "b" gives 2. If nothing matches or there are no states, it returns 0. It needs
     * a bound multistate.
     */
    private fun getStartSlide(): Int{
        var startSlideIndex = 0

        for (i in 0 until multistate!!.states.size){
            val state = multistate!!.states.get(i)
            if(state.name.equals(multistate!!.initialSlide, true)){
                startSlideIndex = i
            }
        }

        return startSlideIndex
    }

    init {
        // RecyclerView will not recycle this holder, so its multistate view and playing state stay
        // with it.
        setIsRecyclable(false)
    }

    /**
     * Go back in the multistate
     * @param action exectuble action to perform action
     */
    fun back(action: TWXAction?){
        baseView?.multistateView?.previousMultistateState(action)
    }

    /**
     * @property adapters of this current viewholders child
     */
    val adapters: List<TWXArticleRecyclerPageAdapter> get() = baseView!!.multistateView.adapters

    override fun getId(): String = multistate!!.id

    /**
     * Go to state of the multistate
     * @param action exectuble action to perform action
     */
    fun goTo(action: TWXAction?){
        // A null action throws here once the multistate view exists.
        baseView?.multistateView?.goTo(action!!)
    }

    /**
     * Go to the next state of the multistate
     * @param action exectuble action to perform action
     */
    fun next(action: TWXAction?){
        baseView?.multistateView?.nextMultistateState(action)
    }

    override fun onBackgroundIsLoaded() {
        // Autoplay starts only after the background reports it has loaded.
        if(multistate!!.isAutoPlay){
            baseView?.multistateView?.startPlaying()
        }
    }

    override fun onBackgroundLoaded(adapter: TWXArticleRecyclerPageAdapter?) {
        // Forwards only the first load callback. onReset and onResume clear the flag so the next
        // load is forwarded again.
        if(!isFirstLoad){
            backgroundedLoadedListener?.onBackgroundLoaded(adapter)
            isFirstLoad = true
        }
    }

    override fun onBind(element: TWXMultistate, adapter: TWXArticleRecyclerPageAdapter, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        multistate = element
        this.adapter = adapter

        /**
         * Listeners setup
         */
        if(!element!!.isTapPlayPause){
            // With tap-to-play off, taps go to the page list's click listener. With it on, the
            // listener is cleared and tap-to-play takes the taps.
            baseView?.multistateView?.setOnClickListener(adapter!!.getRecyclerView()?.onClickListener)
        } else {
            baseView?.multistateView?.setOnClickListener(null)
        }

        // Child views come from the parent list's shared pool.
        baseView?.setRecycledViewPool(adapter!!.getRecyclerView()?.recycledViewPool)
        baseView?.setMultistate(element, adapter!!.listener, adapter.pageNumber, adapter.scale)
        if(element.isShowFullscreen){
            baseView?.multistateView?.setDoubleTapListener(this)
        } else {
            baseView?.multistateView?.setDoubleTapListener(null)
        }
        // Posted so the jump runs after this bind returns and applies to the states set just
        // above.
        baseView?.multistateView?.post {
            baseView?.multistateView?.goTo(getStartSlide())
        }
        baseView?.multistateView?.setSwipeAllowed(multistate!!.isUserInteractionAllowed)
        baseView?.multistateView?.setTapToPlay(multistate!!.isTapPlayPause)
        baseView?.multistateView?.setBackgroundedLoadedListener(this)
    }

    override fun onDestroy() {
        baseView?.multistateView?.destroy()
    }

    override fun onEndRescale() {
    }

    override fun onMultistateDoubleTap(multistate: TWXMultistate?, currentSlide: Int) {
        adapter?.listener?.onMultistateDoubleTap(baseView?.multistateView, multistate)
    }

    override fun onPause() {
        // Stops only for autoplay. onReset always stops.
        if(multistate!!.isAutoPlay){
            baseView?.multistateView?.stopPlaying()
        }
    }

    override fun onReset(animated: Boolean, sender: Any?) {
        isFirstLoad = false
        // Stopping before the jump keeps a running autoplay from moving off the start slide.
        baseView?.multistateView?.stopPlaying()
        baseView?.multistateView?.goTo(getStartSlide())
        baseView?.multistateView?.onReset(animated)
    }

    override fun onResume() {
        isFirstLoad = false
        baseView?.multistateView?.onResume()
        // This may run before any bind, hence the null check.
        if(multistate != null){
            if(multistate!!.isAutoPlay){
                baseView?.multistateView?.startPlaying()
            }
        }
    }

    override fun onStartRescale() {
    }

    override fun onUnBind() {
        // Unbinding destroys the view, as onDestroy does.
        baseView?.multistateView?.destroy()
    }

    fun setBackgroundedLoadedListener(backgroundedLoadedListener: OnBackgroundedLoadedListener?){
        this.backgroundedLoadedListener = backgroundedLoadedListener
    }

    /**
     * Listener for [com.allalin.pageslibrary.models.TWXMultistate]
     */
    interface Listener {
        /**
         * Double tap listener for [com.allalin.pageslibrary.models.TWXMultistate]
         * @param view multistateview
         * @param multistate [com.allalin.pageslibrary.models.TWXMultistate]
         */
        fun onMultistateDoubleTap(view: TWXMultistateView?, multistate: TWXMultistate?)

    }
}
