/*
 * Holds the state of a report-a-problem form for data binding: observable email, support id and
 * description values, each paired with an error message, plus a loading flag and a call error. The
 * text watchers from the listener getters copy typed text into the observables. The companion
 * binding adapters attach those watchers to TextInputEditText fields and show the error strings on
 * them. sendProblemReport marks the form as submitted, validates the fields, stores the email in
 * preferences and sends the report. Its callback then clears the loading flag and either exposes
 * the failure message or shows a thank-you message whose callback finishes the activity.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import androidx.databinding.BindingAdapter
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ReportProblemCalls
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.viewmodel.TWXBaseFragmentViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

/**
 * The base class receives activity and switcher through !!, so passing null for either throws
 * during construction.
 */
class TWXReportAProblemViewModel(project: TWXProject?, activity: Activity?,
                                 fragment: Fragment?, email: String, supportId: String?, description: String?,
                                 switcher: TWXFragmentSwitcher?) : TWXBaseFragmentViewModel<Fragment?>(project, activity!!, fragment, switcher!!) {

    @JvmField
    val email = ObservableField<String>()
    @JvmField
    val emailError = ObservableField<String>()
    @JvmField
    val supportId = ObservableField<String>()
    @JvmField
    val supportIdError = ObservableField<String>()
    @JvmField
    val description = ObservableField<String>()
    @JvmField
    val descriptionError = ObservableField<String>()
    @JvmField
    val callError = ObservableField<String>()
    @JvmField
    val callLoading: ObservableBoolean = ObservableBoolean(false)
    /**
     * Becomes true once the user submits. While it is false, a value of at most one character
     * clears its error instead of showing it.
     */
    private var isReportPressed = false

    /**
     * Seeds the observables with the constructor values so the bound fields start prefilled.
     */
    init {
        this.email.set(email)
        this.supportId.set(supportId)
        this.description.set(description)
    }

    /**
     * A description is valid when it has at least four characters, so "abc" fails and "abcd"
     * passes; a null value sets the error and fails.
     */
    private fun checkDescriptionInput(): Boolean {
        val description = description.get()
        if (description == null) {
            descriptionError.set(getString(R.string.report_a_problem_error_description_empty))
            return false
        } else {
            val validDescription = description.length >= 4
            // && binds tighter than ||, so the error is cleared when the value is valid, or when
            // the form has not been submitted and the text is at most one character long.
            if (!isReportPressed && description.length <= 1 || validDescription) {
                descriptionError.set(null)
            } else {
                descriptionError.set(getString(R.string.report_a_problem_error_description_empty))
            }
            return validDescription
        }
    }

    private fun checkEmailInput(): Boolean {
        val email = email.get()
        if (email == null) {
            emailError.set(getString(R.string.report_a_problem_error_email_address_invalid))
            return false
        } else {
            // Validates against the Android email address pattern, which requires the whole string
            // to match.
            val validEmail = Patterns.EMAIL_ADDRESS.matcher(email).matches()
            if (!isReportPressed && email.length <= 1 || validEmail) {
                emailError.set(null)
            } else {
                emailError.set(getString(R.string.report_a_problem_error_email_address_invalid))
            }
            return validEmail
        }
    }

    /**
     * A valid support id has at least four characters, all of them ASCII digits: "0123" passes,
     * while "12a4" and "123" fail.
     */
    private fun checkSupportIdInput(): Boolean {
        val supportId = supportId.get()
        if (supportId == null) {
            supportIdError.set(getString(R.string.report_a_problem_support_ticket_id))
            return false
        } else {
            var validSupportId = supportId.length >= 4
            if (validSupportId) {
                for (i in 0 until supportId.length) {
                    val character = supportId[i]
                    if (character < '0' || character > '9') {
                        validSupportId = false
                    }
                }
            }
            if (!isReportPressed && supportId.length <= 1 || validSupportId) {
                supportIdError.set(null)
            } else {
                supportIdError.set(getString(R.string.report_a_problem_support_ticket_id))
            }
            return validSupportId
        }
    }

    fun getDescriptionListener(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) = Unit
            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
                description.set(s.toString())
            }

            override fun afterTextChanged(editable: Editable) {}
        }
    }

    fun getEmailListener(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) = Unit
            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
                email.set(s.toString())
            }

            override fun afterTextChanged(editable: Editable) = Unit
        }
    }

    fun getSupportIdListener(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) = Unit
            override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
                supportId.set(s.toString())
            }

            override fun afterTextChanged(editable: Editable) = Unit
        }
    }

    /**
     * Set before any check runs, so every invalid field shows its error, short values included.
     */
    fun sendProblemReport() {
        isReportPressed = true
        val isEmailValid = checkEmailInput()
        // The non-short-circuit and runs every check, so each field gets its error state updated
        // even after an earlier one fails; the support id is only required when isReviewer is
        // true.
        val inputCorrect = if (isReviewer) {
            isEmailValid and checkSupportIdInput() and checkDescriptionInput()
        } else {
            isEmailValid and checkDescriptionInput()
        }
        if (inputCorrect) {
            TWXLogger.info("Reporting a problem: " + email.get())
            // email is non-null here, because checkEmailInput returns false for null and the block
            // only runs when all checks pass.
            TWXPreferences.setLastReportAProblemEmail(email.get()!!, activity)
            callLoading.set(true)
            ReportProblemCalls.reportAProblem(activity, project.get(), email.get(), description.get(), supportId.get(), object : TWXRetroCallback<Void?>() {
                override fun onFailure(t: Throwable?) {
                    // Exposes the failure message through callError and stops the loading
                    // indicator before the base callback runs.
                    callError.set(t!!.message)
                    callLoading.set(false)
                    super.onFailure(t)
                }

                override fun onResponse(httpCode: Int, objectT: Void?) {
                    callLoading.set(false)
                    // The activity is finished only when the message's callback fires, not as soon
                    // as the response arrives.
                    TWXAlerter.showMessage(R.string.report_a_problem_thanks, activity, object : TWXCallback {
                        override fun callback() {
                            activity?.finish()
                        }
                    })
                    super.onResponse(httpCode, objectT)
                }
            })
        }
    }

    companion object {
        @JvmStatic
        @BindingAdapter("error")
        fun setError(editText: TextInputEditText, error: String?) {
            editText.error = error
        }

        @JvmStatic
        @BindingAdapter("inputListener")
        fun setInputListener(editText: TextInputEditText, textWatcher: TextWatcher?) {
            // addTextChangedListener adds the watcher alongside any watchers already attached
            // instead of replacing them.
            editText.addTextChangedListener(textWatcher)
        }
    }
}
