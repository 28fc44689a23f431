/*
 * Builds the report-a-problem form and ties each of its views to a new TWXReportAProblemViewModel.
 * Each input field sends its text to the model through a listener and shows the error value the
 * model holds for it. The send button calls sendProblemReport. While that call is loading, the
 * progress view shows and send is disabled, and any call error appears in a text view that is
 * hidden while the error is null.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXReportAProblemViewModel

/**
 * The report a problem form (TWXReportAProblemViewModel); reviewers also give a support ID.
 */
class TWXReportAProblemFragment : TWXBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_report_a_problem, container, false)
        // The model is a local value made anew each time the view is created. The fragment keeps
        // no reference to it, so field values and errors do not outlive the view.
        val model = TWXReportAProblemViewModel(project, activity, this, "", null, null, switcher)
        // switcher is forced non-null, so it must be set once super.onCreateView has returned, or
        // this line throws.
        switcher!!.updateTitle(getString(R.string.report_a_problem_report_button_title))

        val email = view.findViewById<TextInputEditText>(R.id.report_email)
        TWXReportAProblemViewModel.setInputListener(email, model.getEmailListener())
        model.emailError.bind(email) { TWXReportAProblemViewModel.setError(email, it.get()) }
        val supportId = view.findViewById<TextInputEditText>(R.id.report_support_id)
        // Only reviewers see the support ID field, but its listener and error binding are set up
        // either way.
        supportId.visibleIf(model.isReviewer)
        TWXReportAProblemViewModel.setInputListener(supportId, model.getSupportIdListener())
        model.supportIdError.bind(supportId) { TWXReportAProblemViewModel.setError(supportId, it.get()) }
        val description = view.findViewById<TextInputEditText>(R.id.report_description)
        TWXReportAProblemViewModel.setInputListener(description, model.getDescriptionListener())
        model.descriptionError.bind(description) { TWXReportAProblemViewModel.setError(description, it.get()) }

        val callError = view.findViewById<TextView>(R.id.report_call_error)
        model.callError.bind(callError) { callError.text = it.get(); callError.visibleIf(it.get() != null) }
        val progress = view.findViewById<View>(R.id.report_progress)
        val send = view.findViewById<View>(R.id.report_send)
        // The progress view and the send button are driven by the same value in opposite ways, so
        // send cannot be tapped again while a report is being sent.
        model.callLoading.bind(progress) { progress.visibleIf(it.get()); send.isEnabled = !it.get() }
        send.setOnClickListener { model.sendProblemReport() }
        return view
    }
}
