/*
 * Inflates layout_loading_collection, a ConstraintLayout with an image, a title, a progress view
 * and a cancel button. The four child views are found by id once, in the constructor. The caller
 * reads them to show and drive loading progress.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.base.TWXProgressView
import com.google.android.material.button.MaterialButton

/**
 * The views of layout layout_loading_collection, as view binding would give them.
 */
class LayoutLoadingCollectionBinding private constructor(val root: ConstraintLayout) {
    val imageView: ImageView = root.findViewById(R.id.imageView)
    val txtTitle: TextView = root.findViewById(R.id.txtTitle)
    val progressBar: TWXProgressView = root.findViewById(R.id.progressBar)
    val cancelButton: MaterialButton = root.findViewById(R.id.cancelButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutLoadingCollectionBinding {
            // The parent only supplies layout params here; attaching is a separate step.
            val root = inflater.inflate(R.layout.layout_loading_collection, parent, false) as ConstraintLayout
            // attachToParent true with a null parent throws NullPointerException because of the
            // !!.
            if (attachToParent) parent!!.addView(root)
            return LayoutLoadingCollectionBinding(root)
        }
    }
}
