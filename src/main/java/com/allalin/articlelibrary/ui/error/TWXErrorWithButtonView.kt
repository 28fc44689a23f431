package com.allalin.articlelibrary.ui.error

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXBackgroundImageKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.ui.base.TWXButton
import com.allalin.articlelibrary.ui.base.TWXLabel
import needle.Needle

/**
 * Full-screen error view with a title, a description and an optional button, stacked in a centered
 * vertical layout. It starts as white on black until configureWithCollection restyles it.
 */
class TWXErrorWithButtonView(context: Context?,
                             title: String?, description: String?, buttonLabel: String?,
                             completionCallback: TWXCallback?) : RelativeLayout(context) {
    private val titleLabel: TWXLabel
    private lateinit var descriptionLabel: TWXLabel
    private var refreshButton: TWXButton? = null
    private var style: TWXCollectionStyle? = null

    private var topMessageSet = false

    /**
     * Resolves the string resource ids through TWXTranslationKit. The context must be non-null.
     */
    constructor(context: Context?, titleId: Int, descriptionId: Int, buttonLabelId: Int, completionCallback: TWXCallback?)
            : this(
        context,
        TWXTranslationKit.translate(context!!, titleId),
        TWXTranslationKit.translate(context, descriptionId),
        TWXTranslationKit.translate(context, buttonLabelId),
        completionCallback
    )

    init {
        // Create a vertical layout and center it in this relative layout
        val verticalLayout = LinearLayout(context)
        verticalLayout.orientation = LinearLayout.VERTICAL
        val lParamsVert = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        verticalLayout.layoutParams = lParamsVert
        var lParams = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        lParams.addRule(CENTER_IN_PARENT)
        addView(verticalLayout, lParams)

        // If tablet, scale by double.
        // If phone, scale by 1.5.
        val scaleFactor = if (TWXDeviceKit.isTablet(context!!)) 2f else 1.5f

        // Add a title label
        titleLabel = TWXLabel(context, title)
        titleLabel.id = R.id.my_title
        // 17 scaled gives 34 on tablets and 25.5 on phones.
        titleLabel.setTextSize(17f * scaleFactor)
        titleLabel.gravity = Gravity.CENTER
        TWXPixelKit.setScaledPadding(titleLabel, 0f, 20f, 0f, 10f, getContext())
        verticalLayout.addView(titleLabel)

        // Add a description label
        descriptionLabel = TWXLabel(context, description)
        descriptionLabel.id = R.id.my_description
        descriptionLabel.gravity = Gravity.CENTER
        TWXPixelKit.setScaledPadding(descriptionLabel, 0f, 20f, 0f, 20f, getContext())



        verticalLayout.addView(descriptionLabel)

        setBackgroundColor(Color.BLACK)
        descriptionLabel.setTextColor(Color.WHITE)
        titleLabel.setTextColor(Color.WHITE)

        // Add refresh button
        val buttonLabelString: CharSequence? = buttonLabel
        // The button exists only for a non-empty label. Otherwise refreshButton stays null, and
        // configureWithError, configureWithErrorTopMessage and setButtonVisibility leave it out.
        if (!TextUtils.isEmpty(buttonLabelString)) {
            refreshButton = TWXButton(context, buttonLabel)
            refreshButton?.setTextColor(Color.WHITE)
            refreshButton?.text = buttonLabelString
            refreshButton?.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)

            //Formatting for the button
            val btnBorder = GradientDrawable()
            btnBorder.shape = GradientDrawable.RECTANGLE
            btnBorder.setStroke(2, Color.WHITE)
            btnBorder.cornerRadius = 10f
            refreshButton?.background = (btnBorder)

            refreshButton?.setOnClickListener(View.OnClickListener {
                // The callback runs on the main thread after the click handler returns. A null
                // callback does nothing.
                Needle.onMainThread().execute(Runnable {
                    completionCallback?.callback()
                })
            })
            // Add the button to a relative wrap layout
            // We do this because we need to do centering and the addRule operation does not exist on LLParams
            val rLayout = RelativeLayout(context)
            lParams = RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            lParams.addRule(CENTER_IN_PARENT)
            rLayout.addView(refreshButton, lParams)
            verticalLayout.addView(rLayout)
        }
    }

    /*
     * This is a hack: the init constructor assumes white text on a black background,
     * so this resets the view to black text on a white background.
     */
    private fun configureWithDefaults() {
        titleLabel.setTextColor(Color.BLACK)
        descriptionLabel.setTextColor(Color.BLACK)
        refreshButton?.setTextColor(TWXReaderSettings.appTintColor())
        setBackgroundColor(Color.WHITE)
    }

    fun configureWithCollection(project: TWXProject?, style: TWXCollectionStyle?) {
        // Defaults come first, so a null style leaves black on white with the app tint button, not
        // the init colours.
        configureWithDefaults()

        // Kept so configureWithErrorTopMessage can colour the label it creates.
        this.style = style

        style?.let {
            titleLabel.setTextColor(TWXColorKit.parseColor(it.textColor))
            descriptionLabel.setTextColor(TWXColorKit.parseColor(it.textColor))
            setBackgroundColor(TWXColorKit.parseColor(it.backgroundColor))


            // The button is restyled only when a project is also given.
            if (refreshButton != null && project != null) {
                val btnBorder = GradientDrawable()
                btnBorder.shape = GradientDrawable.RECTANGLE
                btnBorder.setStroke(2, TWXColorKit.parseColor(it.textColor))
                btnBorder.cornerRadius = 10f
                refreshButton?.background = (btnBorder)

                refreshButton?.setTextColor(TWXColorKit.parseColor(it.textColor))
            }
            // Set background image
            it.backgroundImage?.let {
                // Sized from the current layoutParams, which must already be set on this view.
                background = TWXBackgroundImageKit.getDrawableFromPath(
                    TWXFileKit.backgroundImagesPath(context) + "/" + it,
                    context, "errorView", layoutParams.width, layoutParams.height
                )

            }
        }
    }

    fun configureWithError(title: String, error: String, buttonErrorMessage: String) {
        // After a top message, the top label is dropped, the centred labels come back and the
        // texts are applied to them.
        if (topMessageSet) {
            removeViewAt(childCount - 1)
            descriptionLabel = findViewById(R.id.my_description)
            topMessageSet = false
            configureWithError(title, error, buttonErrorMessage)
        } else {
            // Set title visible
            if (title.isEmpty()) {
                // GONE rather than INVISIBLE, so an empty part takes no space.
                titleLabel.visibility = GONE
            } else {
                titleLabel.text = title
                titleLabel.visibility = VISIBLE
            }
            // Set error description visible
            if (error.isEmpty()) {
                descriptionLabel.visibility = GONE
            } else {
                descriptionLabel.text = error
                descriptionLabel.visibility = VISIBLE

            }
            // Set button text & visibility
            if (buttonErrorMessage.isEmpty()) {
                refreshButton?.visibility = GONE
            } else {
                refreshButton?.text = buttonErrorMessage
                refreshButton?.visibility = VISIBLE
            }
        }
    }

    fun configureWithErrorTopMessage(error: String) {
        // Hide the title & button
        titleLabel.visibility = GONE
        refreshButton?.visibility = GONE

        // Set error description visible
        if (error.isEmpty()) {
            descriptionLabel.visibility = GONE
        } else if (topMessageSet) {
            descriptionLabel.text = error
            descriptionLabel.visibility = VISIBLE
        } else {
            // Set the new layout: a description label on top
            val rLayout = RelativeLayout(context)
            val lParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT)
            rLayout.layoutParams = lParams

            val rParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
            rParams.addRule(ALIGN_PARENT_TOP)
            rParams.addRule(CENTER_HORIZONTAL)
            rParams.setMargins(0,TWXPixelKit.scaledPixel(25f, context),0,0)
            addView(rLayout, rParams)

            // descriptionLabel now points at the top label. The original centered description
            // is hidden and stays in the layout, where configureWithError finds it again.
            descriptionLabel.visibility = GONE
            descriptionLabel = TWXLabel(context, error)
            descriptionLabel.visibility = VISIBLE
            descriptionLabel.id = R.id.my_description
            descriptionLabel.gravity = Gravity.CENTER
            style?.let {
                descriptionLabel.setTextColor(TWXColorKit.parseColor(it.textColor))
            }


            rLayout.addView(descriptionLabel)
            // Later calls then update this label, and configureWithError drops it again.
            topMessageSet = true
        }
    }

    /**
     * Takes a View visibility constant (VISIBLE, INVISIBLE or GONE).
     */
    fun setButtonVisibility(isVisible: Int) {
        refreshButton?.visibility = isVisible
    }

    fun setForegroundTextColor(color: Int) {
        descriptionLabel.setTextColor(color)
        titleLabel.setTextColor(color)
    }

}
