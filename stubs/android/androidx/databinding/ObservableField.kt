// Stands in for androidx.databinding.ObservableField (databinding-runtime, not served here): a
// value whose changes notify the callbacks (BaseObservable.notifyChange).
package androidx.databinding

open class ObservableField<T> : BaseObservable() {

    @Volatile
    private var value: T? = null

    fun get(): T? = value

    fun set(value: T?) {
        if (value !== this.value) {
            this.value = value
            notifyChange()
        }
    }
}
