/*
 * Shows either the signed-in user's name with a log-out button, or name and password fields with a
 * log-in button, depending on the user service's state. onCreate must fetch the app context and
 * find the views before initListeners uses both, and only then choose which set of controls to
 * show. Log-in and log-out requests go to the user service. Its login and logged-out listeners are
 * registered in initListeners and removed in onDestroy. They re-enable the controls and hide the
 * progress bar, or finish the activity with RESULT_OK once a non-null user arrives.
 */
package com.evbetia.player.app.presentation.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.evbetia.android.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.user.User;

import org.apache.commons.lang3.StringUtils;

public class LogInActivity extends AppCompatActivity {

    private IAppContext appContext;
    private TextView userName;
    private TextInputLayout nameTextInput;
    private EditText nameEditText;
    private TextInputLayout passwordTextInput;
    private EditText passwordEditText;
    private Button logInButton;
    private Button logOutButton;
    private Button playScreenKeyButton;
    private ProgressBar progressBar;
    /**
     * Both listeners are kept in fields so that onDestroy removes exactly the instances
     * initListeners added to the user service.
     */
    private IServiceResultListener<User> logInListener;
    private Runnable logOutListener;

    /**
     * Builds an explicit intent for this activity. A successful log-in sets RESULT_OK, which a
     * caller can read if it starts the activity for a result.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, LogInActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDependencies();
        setContentView(R.layout.fragment_log_in);
        initViews();
        initListeners();
        init();

    }

    @Override
    protected void onDestroy() {
        // The listeners are removed before super.onDestroy, while appContext is still set.
        appContext.getUserService().getLoginListeners().removeListener(logInListener);
        appContext.getUserService().getLoggedOutListeners().removeListener(logOutListener);
        super.onDestroy();
    }

    private void initDependencies() {
        appContext = AppContext.getInstance();
    }

    private void initViews() {
        userName = findViewById(R.id.user_name);
        nameTextInput = findViewById(R.id.name_text_input);
        nameEditText = findViewById(R.id.name_edit_text);
        passwordTextInput = findViewById(R.id.password_text_input);
        passwordEditText = findViewById(R.id.password_edit_text);
        logInButton = findViewById(R.id.log_in_button);
        logOutButton = findViewById(R.id.log_out_button);
        playScreenKeyButton = findViewById(R.id.screen_key_button);
        progressBar = findViewById(R.id.progress);
    }

    private void initListeners() {
        // Each field gets its own watcher, but every watcher rereads both fields. A change to
        // either field therefore re-checks the log-in button.
        nameEditText.addTextChangedListener(getLogInEditTextWatcher());
        passwordEditText.addTextChangedListener(getLogInEditTextWatcher());
        logInButton.setOnClickListener(v -> logIn());
        logOutButton.setOnClickListener(v -> logOut());
        // This button only closes the activity, without setting a result.
        playScreenKeyButton.setOnClickListener(v -> finish());
        logInListener = getLogInListener();
        logOutListener = getLogOutListener();
        appContext.getUserService().getLoginListeners().addListener(logInListener);
        appContext.getUserService().getLoggedOutListeners().addListener(logOutListener);
    }

    private void init() {
        // Chooses the first layout. When logged in, getUser is read at once and its loginName is
        // shown.
        if (appContext.getUserService().isLoggedIn()) {
            showUserInfo();
            updateUserInfo(appContext.getUserService().getUser());
        } else {
            showLogInControls();
        }
    }

    private void showUserInfo() {
        userName.setVisibility(View.VISIBLE);
        logOutButton.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the hidden views' space in the layout, unlike GONE.
        nameTextInput.setVisibility(View.INVISIBLE);
        passwordTextInput.setVisibility(View.INVISIBLE);
        logInButton.setVisibility(View.INVISIBLE);
    }

    private void showLogInControls() {
        userName.setVisibility(View.INVISIBLE);
        logOutButton.setVisibility(View.INVISIBLE);
        nameTextInput.setVisibility(View.VISIBLE);
        passwordTextInput.setVisibility(View.VISIBLE);
        logInButton.setVisibility(View.VISIBLE);
    }

    private void updateUserInfo(User user) {
        userName.setText(user.loginName);
    }

    private void updateLogInButtonState(String username, String password) {
        // isBlank treats null, empty and whitespace-only text as blank. For example, a name of "
        // " with any password keeps the button disabled.
        logInButton.setEnabled(!StringUtils.isBlank(username) && !StringUtils.isBlank(password));
    }

    private void logIn() {
        // The controls stay disabled and the progress bar stays visible until a listener reports
        // back. The outcome is handled in logInListener.
        updateControlsState(false);
        updateProgressState(true);
        appContext.getUserService().login(nameEditText.getText().toString(), passwordEditText.getText().toString());
    }

    private void logOut() {
        updateControlsState(false);
        updateProgressState(true);
        appContext.getUserService().logout();
    }

    /**
     * Turns both inputs and both buttons on or off together, whichever set is currently visible.
     */
    private void updateControlsState(boolean isEnabled) {
        nameTextInput.setEnabled(isEnabled);
        passwordTextInput.setEnabled(isEnabled);
        logInButton.setEnabled(isEnabled);
        logOutButton.setEnabled(isEnabled);
    }

    private void updateProgressState(boolean isVisible) {
        // When hidden, GONE also removes the bar's space from the layout.
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private TextWatcher getLogInEditTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                updateLogInButtonState(nameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        };
    }

    private IServiceResultListener<User> getLogInListener() {
        return new IServiceResultListener<User>() {
            @Override
            public void onResult(AbstractHttpService.AsyncRequestToken request, User result) {
                if (result != null) {
                    Toast.makeText(LogInActivity.this, "result != null", Toast.LENGTH_LONG).show();
                    // A non-null user means success. RESULT_OK is set before finish so the
                    // activity that started this one can read it.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(LogInActivity.this, "result == null", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(AbstractHttpService.AsyncRequestToken request, Exception ex, String errorStr) {
                // The error is logged only in debug configuration, but the toast with errorStr
                // always appears. The controls are then re-enabled so the user can try again.
                if (appContext.getEnvConf().isDebug()) {
                    appContext.getLogger().debug(LogInActivity.this, errorStr, ex);
                }
                Toast.makeText(LogInActivity.this, errorStr, Toast.LENGTH_LONG).show();
                updateControlsState(true);
                updateProgressState(false);
            }
        };
    }

    private Runnable getLogOutListener() {
        // Runs after logout. It switches to the log-in controls and undoes the busy state that
        // logOut set. The userName text is left as it was, but hidden.
        return () -> {
            showLogInControls();
            updateProgressState(false);
            updateControlsState(true);
        };
    }
}
