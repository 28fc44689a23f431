/*
 * A search bar view that inflates a layout holding an icon and a text field, and adds it at a
 * fixed 50dp height with scaled 10 margins. It watches its own field, so every text change swaps
 * the icon between the search and close images and is passed on to the optional listener. Tapping
 * the icon focuses the field and shows the keyboard when it is empty, or clears it otherwise,
 * which swaps the icon back. The keyboard is shown only after a successful focus request, and at
 * that point the context is cast to AppCompatActivity.
 */
package com.allalin.articlelibrary.ui.base

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXPixelKit

class TWXSearchView(context: Context) : LinearLayout(context), TextWatcher {
    /**
     * Inflated without a root so that init can add it using the layout params built there; colors
     * are applied to this child and its views, not to the outer layout.
     */
    private val parent = inflate(context, R.layout.search_view_layout, null) as LinearLayout
    private val editText: EditText
    private val icon: ImageView
    var onTextChangedListener: OnTextChangedListener? = null

    init {
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
        val layout = LayoutParams(LayoutParams.MATCH_PARENT, height)
        TWXPixelKit.setScaledMargins(layout, 10f, 10f, 10f, 10f, context)

        icon = parent.findViewById(R.id.icon)
        icon.setOnClickListener { onClickIcon() }

        editText = parent.findViewById(R.id.search_txt)
        editText.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        editText.addTextChangedListener(this)
        setOnClickListener { onClickParent() }
        addView(parent, layout)
    }

    private fun onClickIcon() {
        if (editText.text.isEmpty()) {
            if (editText.requestFocus()) {
                TWXActivityKit.showKeyboard(context as AppCompatActivity)
            }
        } else {
            // Clearing fires onTextChanged, which restores the search icon and notifies the
            // listener with an empty sequence.
            editText.setText("")
        }
    }

    private fun onClickParent() {
        if (editText.requestFocus()) {
            TWXActivityKit.showKeyboard(context as AppCompatActivity)
        }
    }

    override fun setBackgroundColor(color: Int) {
        // Passes the same color for all three tint arguments and tints the inflated child rather
        // than painting this view.
        parent.backgroundTintList = TWXColorKit.buttonColorTint(color, color, color)
    }

    fun setEditText(text: String) {
        editText.setText(text)
        // setText has already fired onTextChanged; this only moves the cursor to the end of the
        // new text.
        editText.setSelection(text.length)
    }

    fun setForegroundColor(color: Int) {
        editText.setTextColor(color)
        icon.imageTintList = TWXColorKit.buttonColorTint(color, color, color)
    }

    override fun afterTextChanged(s: Editable) {
        //do nothing
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        //do nothing
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.isEmpty()) {
            icon.setImageResource(R.drawable.ic_search)
        } else {
            icon.setImageResource(R.drawable.ic_close)
        }

        onTextChangedListener?.onTextChanged(this, s)
    }

    interface OnTextChangedListener {
        fun onTextChanged(searchView: TWXSearchView, s: CharSequence)
    }
}
