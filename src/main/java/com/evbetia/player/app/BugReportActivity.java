/*
 * Screen for uploading a prepared debug zip, passed in the EXTRA_ZIP extra, to a server.
 * Submitting shows a blocking progress dialog and runs a login-and-upload on an AsyncTask. The
 * result then either shows the report id and link or shows a notification with the failure. Cancel
 * skips the upload and only shows the local zip path. Both paths end by replacing the send form
 * with the data layout.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.util.DebugInfoUtil;

import java.io.File;

public class BugReportActivity extends Activity {
    public static final String EXTRA_ZIP = "com.evbetia.player.ZIP";
    /**
     * Created when the class loads, from the logger AppContext provides at that moment.
     */
    private static final ObjectLogger logger = new ObjectLogger(AppContext.logger(), BugReportActivity.class.getName());
    private File zip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bug_report);

        // Both button handlers call zip.toString(), so they assume this extra is present.
        zip = (File) getIntent().getSerializableExtra(EXTRA_ZIP);

        final LinearLayout submitLayout = (LinearLayout) findViewById(R.id.sendLayout);
        final Button submitButton = (Button) findViewById(R.id.submitButton);
        final Button cancelButton = (Button) findViewById(R.id.cancelButton);
        final EditText userEditText = (EditText) findViewById(R.id.userEditText);
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        final EditText descriptionTextView = (EditText) findViewById(R.id.descriptionEditText);

        final LinearLayout dataLayout = (LinearLayout) findViewById(R.id.dataLayout);
        final LinearLayout onlineDataLayout = (LinearLayout) findViewById(R.id.onlineDataLayout);
        final EditText reportIdEditText = (EditText) findViewById(R.id.reportIdEditText);
        final EditText reportLinkEditText = (EditText) findViewById(R.id.reportLinkEditText);
        final EditText localFileEditText = (EditText) findViewById(R.id.localFileEditText);

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Uploading");
        progress.setMessage("Please wait for the files to be uploaded...");
        progress.setCancelable(false);

        // Pressing the keyboard's Send action in the password field acts like tapping Submit.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND){ //Send action pressed
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // The online data section is hidden here because no report id or link exists without an
        // upload.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(cancelButton);
                localFileEditText.setText(zip.toString());
                submitLayout.setVisibility(View.GONE);
                onlineDataLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            // This is a field of the listener, not of the task: it is written in doInBackground
            // and read in onPostExecute, which AsyncTask runs on the UI thread after the
            // background work finishes.
            protected Throwable failException = null;

            @Override
            public void onClick(View view) {
                hideKeyboard(submitButton);
                // The dialog is not cancelable, so the user stays on this screen until
                // onPostExecute dismisses it.
                progress.show();

                new AsyncTask<Void, Void, DebugInfoUtil.BugReportData> () {
                    @Override
                    protected DebugInfoUtil.BugReportData doInBackground(Void... params) {
                        DebugInfoUtil.BugReportData reportData = null;

                        try {
                            // Any Throwable, including errors, is caught, so a failure still
                            // reaches onPostExecute as a null result.
                            reportData = DebugInfoUtil.loginAndUploadZip(
                                    userEditText.getText().toString(),
                                    passwordEditText.getText().toString(),
                                    zip,
                                    descriptionTextView.getText().toString());
                        } catch (Throwable ex) {
                            logger.error("failed to login/upload debug zip to server", ex);

                            failException = ex;
                        }

                        return reportData;
                    }

                    @Override
                    protected void onPostExecute(DebugInfoUtil.BugReportData reportData) {

                        progress.dismiss();

                        // A null result with no recorded exception shows nothing, and the send
                        // form stays visible for another attempt.
                        if (reportData == null) {
                            if (failException != null) {
                                Platform.UI.showScreenNotification(
                                        new ViewBridge(submitButton),
                                        failException.getClass().getSimpleName() + ": " + failException.getMessage());
                            }
                        } else {
                            // On success the online data section keeps its existing visibility,
                            // unlike cancel, which hides it.
                            reportIdEditText.setText(reportData.getId());
                            reportLinkEditText.setText(reportData.getLink());
                            localFileEditText.setText(zip.toString());
                            submitLayout.setVisibility(View.GONE);
                            dataLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }.execute();
            }
        });

    }

    /**
     * Uses the given view's window token; if the input method service is unavailable, nothing
     * happens.
     */
    private void hideKeyboard(View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
