// Stands in for androidx.databinding.BaseObservable (databinding-runtime, not served here): an
// Observable whose callbacks hear notifyChange, kept in databinding-common's CallbackRegistry.
package androidx.databinding

open class BaseObservable : Observable {

    @Transient
    private var callbacks: CallbackRegistry<Observable.OnPropertyChangedCallback, Observable, Void>? = null

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        synchronized(this) {
            if (callbacks == null) {
                callbacks = CallbackRegistry(object : CallbackRegistry.NotifierCallback<Observable.OnPropertyChangedCallback, Observable, Void>() {
                    override fun onNotifyCallback(callback: Observable.OnPropertyChangedCallback, sender: Observable, arg: Int, notUsed: Void?) {
                        callback.onPropertyChanged(sender, arg)
                    }
                })
            }
            callbacks!!.add(callback)
        }
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        synchronized(this) { callbacks?.remove(callback) }
    }

    /** Tells every callback that all properties changed (property id 0). */
    fun notifyChange() {
        val registry = synchronized(this) { callbacks } ?: return
        registry.notifyCallbacks(this, 0, null)
    }
}
