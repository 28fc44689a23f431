// Stands in for androidx.databinding.ObservableBoolean (databinding-runtime, not served here): a
// flag whose changes notify the callbacks (BaseObservable.notifyChange).
package androidx.databinding

open class ObservableBoolean(@Volatile private var value: Boolean) : BaseObservable() {

    fun get(): Boolean = value

    fun set(value: Boolean) {
        if (value != this.value) {
            this.value = value
            notifyChange()
        }
    }
}
