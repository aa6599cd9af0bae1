/*
 * Builds a debug-info zip from the current view, uploads it with the entered description, and then
 * shows the report id, link and local file path. onCreateView inflates a shelf or regular layout,
 * and onViewCreated wires the views through initViews. The send button calls
 * createAndSendDebugInfo, which uploads on the IO dispatcher and passes the outcome to
 * handleSubmitResult on the main dispatcher. Session cookies are kept encoded in the shared store.
 * While a value is stored, uploads use uploadZip instead of loginAndUploadZip, and editing either
 * credential field clears it.
 */
package com.evbetia.player.app.presentation.ui.settings

import android.app.Fragment
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import com.evbetia.android.player.R
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.presentation.utils.ShelfScreenUtils
import com.evbetia.player.app.service.user.UserService
import com.evbetia.player.platform.Platform
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge
import com.evbetia.player.util.DebugInfoUtil
import com.evbetia.player.util.Strings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class SendBugReportFragment : Fragment() {

	lateinit var userNameEditText: EditText
	lateinit var passwordEditText: EditText
	lateinit var descriptionEditText: EditText
	lateinit var sendReportProgressBar: ProgressBar
	lateinit var sendFeedbackButton: Button
	lateinit var sendFeedbackView: ConstraintLayout
	lateinit var resultView: ConstraintLayout
	lateinit var reportIdEditText: EditText
	lateinit var reportLinkEditText: EditText
	lateinit var reportLocalFileEditText: EditText

	/**
	 * One watcher serves both the username and password fields, so an edit to either forces the
	 * next send through loginAndUploadZip.
	 */
	private val inputTextChangeListener: TextWatcher = object : TextWatcher {
		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

		override fun afterTextChanged(s: Editable) {
			// Edited credentials invalidate the stored session
			AppContext.getInstance().sharedStore.bugReportCookies = null
			changeStateSendFeedbackButton()
		}
	}

	/**
	 * The description is not required. For example, username "a" with an empty password leaves the
	 * button disabled.
	 */
	private fun changeStateSendFeedbackButton() {
		sendFeedbackButton.isEnabled = userNameEditText.text.isNotEmpty() && passwordEditText.text.isNotEmpty()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		initViews(view)
	}

	/**
	 * The parent fragment must implement ISettingsScreensClickListener, or the cast throws. Cancel
	 * and back both end here.
	 */
	private fun goBack() {
		(parentFragment as ISettingsScreensClickListener).goBack()
	}

	private fun initViews(view: View) {
		sendFeedbackButton = view.findViewById(R.id.send_report_button)
		sendFeedbackButton.setOnClickListener {
			createAndSendDebugInfo(view)
		}
		sendFeedbackView = view.findViewById(R.id.send_feedback_view)
		userNameEditText = view.findViewById(R.id.user_name_edit_text)
		passwordEditText = view.findViewById(R.id.password_edit_text)
		descriptionEditText = view.findViewById(R.id.description_edit_text)
		sendReportProgressBar = view.findViewById(R.id.send_report_progress_bar)

		val encodedCookies = AppContext.getInstance().sharedStore.bugReportCookies
		// decodeCookies returns null only for null input, so this check only tests whether cookies
		// are stored.
		val decodedCookies = decodeCookies(encodedCookies)
		if (decodedCookies != null) {
			// A stored session exists: show placeholders instead of real credentials
			userNameEditText.setText("Stored Username")
			passwordEditText.setText("*******")
			sendFeedbackButton.isEnabled = true
		}
		// The watchers are attached after the placeholders are set, so that setText does not clear
		// the stored cookies.
		userNameEditText.addTextChangedListener(inputTextChangeListener)
		passwordEditText.addTextChangedListener(inputTextChangeListener)

		resultView = view.findViewById(R.id.result_view)
		reportIdEditText = view.findViewById(R.id.report_id_edit_text)
		reportLinkEditText = view.findViewById(R.id.report_link_edit_text)
		reportLocalFileEditText = view.findViewById(R.id.report_file_edit_text)

		view.findViewById<Button>(R.id.cancel_button).setOnClickListener {
			goBack()
		}
		view.findViewById<Button>(R.id.back_button).setOnClickListener {
			goBack()
		}
	}

	private fun createAndSendDebugInfo(view: View) {
		// The button stays disabled during the upload to block repeat sends. On failure,
		// handleSubmitResult re-enables it through changeStateSendFeedbackButton.
		sendReportProgressBar.visibility = View.VISIBLE
		sendFeedbackButton.isEnabled = false

		DebugInfoUtil.getDebugInfoZip(ViewBridge(view), object : DebugInfoUtil.ZipCallback {
			override fun act(file: File) {
				// runBlocking returns only after its child coroutines finish, including the
				// main-dispatcher handler launched inside it.
				runBlocking {
					launch(Dispatchers.IO) {
						var report: DebugInfoUtil.BugReportData? = null
						var fail: Throwable? = null
						try {
							val cookies = AppContext.getInstance().sharedStore.bugReportCookies
							// Stored cookies decide the path: reuse the session, or log in with
							// the typed credentials.
							report = if (cookies != null) {
								DebugInfoUtil.uploadZip(file, decodeCookies(cookies), descriptionEditText.text.toString())
							} else {
								DebugInfoUtil.loginAndUploadZip(userNameEditText.text.toString(), passwordEditText.text.toString(), file, descriptionEditText.text.toString())
							}
							// If report is null, the !! throws and the catch records the failure.
							// Null report cookies clear the stored session.
							AppContext.getInstance().sharedStore.bugReportCookies = encodeCookies(report!!.cookies)
						} catch (e: Throwable) {
							fail = e
						}
						// View updates in handleSubmitResult must run on the main dispatcher.
						launch(Dispatchers.Main) { handleSubmitResult(file, report, fail) }
					}
				}
			}
		})
	}

	fun encodeCookies(cookies: String?): String? {
		if (cookies == null) return null
		// The key comes from UserService.generateKeyValue, and decodeCookies uses the same key to
		// reverse this.
		return Strings.cencode(UserService.generateKeyValue(AppContext.getInstance()), cookies).toString()
	}

	fun decodeCookies(encodedCookies: String?): String? {
		if (encodedCookies == null) return null
		return Strings.cdecode(UserService.generateKeyValue(AppContext.getInstance()), encodedCookies).toString()
	}

	/**
	 * A non-null reportData means success and swaps the form for the result panel. Otherwise a
	 * notification shows "SimpleName: message", for example an IOException with message "timeout"
	 * gives "IOException: timeout".
	 */
	fun handleSubmitResult(file: File?, reportData: DebugInfoUtil.BugReportData?, failException: Throwable?) {
		sendReportProgressBar.visibility = View.GONE
		if (reportData != null) {
			resultView.visibility = View.VISIBLE
			sendFeedbackView.visibility = View.GONE
			reportIdEditText.setText(reportData.id)
			reportLinkEditText.setText(reportData.link)
			reportLocalFileEditText.setText(file?.toString())
		} else {
			Platform.UI.showScreenNotification(ViewBridge(view), "${failException?.javaClass?.simpleName}: ${failException?.message}")
			changeStateSendFeedbackButton()
		}
	}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    		// The shelf layout is used when ShelfScreenUtils.isShelfScreen returns true for the
    		// hosting activity.
    		val layout = if (ShelfScreenUtils.isShelfScreen(activity)) {
    			R.layout.fragment_send_bug_report_shelf
    		} else {
    			R.layout.fragment_send_bug_report
    		}

        return inflater.inflate(layout, container, false)
    }

    companion object {
        /**
         * Takes no arguments. All state comes from the shared store and the inflated views.
         */
        @JvmStatic
        fun newInstance() = SendBugReportFragment()
    }
}
