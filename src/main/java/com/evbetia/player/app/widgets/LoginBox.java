/*
 * A FrameLayout that switches between a login form and a logged-in pane, driven by the user
 * service's listeners. init must run after the child views exist: on its first call it looks them
 * up and wires the buttons, and on each new app context it registers loginListener and
 * logoutListener. performLogin validates the fields, shows progress and calls the service. The
 * result then comes back through loginListener, which either shows the user name or shows an error
 * popup under the name field. Logout goes through the service, whose logged-out listeners call
 * logoutListener to show the form again.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.user.User;

import org.apache.commons.lang3.StringUtils;

/*
 * Widget to facilitate logging in and logging out
 */
public class LoginBox extends FrameLayout {
    private LinearLayout logoutPane;
    private FrameLayout loginPane;

    private Button loginButton;
    private Button logoutButton;

    private TextView userNameLabel;

    private EditText loginNameInput;
    private EditText loginPasswordInput;
    private View loginProgress;
    private View loginControls;
    
    private IAppContext appContext;

    public LoginBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(IAppContext appContext) {
        // logoutPane stays null until the first lookup, so it marks whether the views have been
        // resolved; later calls skip straight to the context check.
        if (logoutPane == null) {
            // first time call - init UI
            logoutPane = (LinearLayout) findViewById(R.id.logoutPane);
            loginPane = (FrameLayout) findViewById(R.id.loginPane);
            loginButton = (Button) findViewById(R.id.btLogin);
            logoutButton = (Button) findViewById(R.id.btLogout);

            userNameLabel = (TextView) findViewById(R.id.userNameLabel);

            loginNameInput = (EditText) findViewById(R.id.loginNameInput);
            loginPasswordInput = (EditText) findViewById(R.id.loginPasswordInput);

            loginProgress = findViewById(R.id.LoginProgress);
            loginControls = findViewById(R.id.loginControls);

            loginButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performLogin();
				}
			});

            logoutButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performLogout();
				}
			});

            // Any editor action on the password field, such as the keyboard's Done key, acts as a
            // click on the login button; returning true consumes the action.
            loginPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					loginButton.performClick();
					return true;
				}
			});
        } // of first-time init

        // here appContext should be complete
        if (this.appContext != appContext) {
            // Listeners are added only when a different context is passed, so calling init again
            // with the same context does not register them twice.
            this.appContext = appContext;
            appContext.getUserService().getLoginListeners().addListener(loginListener);
            appContext.getUserService().getLoggedOutListeners().addListener(logoutListener);
            // When the user is already logged in, the login result is replayed with a null request
            // so the panes match the current state at once.
            if (appContext.getUserService().isLoggedIn()) {
                // propagate current state
                loginListener.onResult(null, appContext.getUserService().getUser());
            }
        }
    }

    IServiceResultListener<User> loginListener = new IServiceResultListener<User>() {
		@Override
		public void onResult(AbstractHttpService.AsyncRequestToken request, User user) {
			dismissPopup();
			if (user != null) {
				showLogin(true, user.loginName);
			} else {
				logoutListener.run();
			}
		}

		@Override
		public void onError(AbstractHttpService.AsyncRequestToken request, Exception ex, String errorMessage) {
			dismissPopup();
			showLogin(false, null);
	        if (appContext.getEnvConf().isDebug()) {
	            appContext.getLogger().debug(this, errorMessage, ex);
	        }
			showErrorMessage(loginNameInput, errorMessage);
		}
	};

    Runnable logoutListener = new Runnable() {
		@Override
		public void run() {
			showLogin(false, null);
		}
	};

	PopupWindow errorPopup;

	/**
	 * Exceptions from dismiss are swallowed, and the reference is cleared in either case, so a
	 * later call does nothing.
	 */
	private void dismissPopup() {
		if (errorPopup != null) {
			try {
				errorPopup.dismiss();
			}
			catch (Exception e) {
				// eat up
			}
			errorPopup = null;
		}
	}

    /**
     * Replaces any earlier popup, so only one error shows at a time. The label is red text on
     * yellow, and the y offset of -6 lifts the popup 6 pixels to overlap the anchor's lower edge.
     */
    private void showErrorMessage(View anchor, String message) {
    	dismissPopup();
    	TextView label = new TextView(getContext());
    	label.setText(message);
    	label.setTextColor(0xFFFF0000);
    	label.setTextSize(12);
    	label.setPadding(0, 0, 0, 0);
    	label.setBackgroundColor(0xFFFFFF00);
    	errorPopup = new PopupWindow(label);
    	errorPopup.setWindowLayoutMode(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	errorPopup.showAsDropDown(anchor, 0, -6);
    	errorPopup.setOutsideTouchable(true);
    }

    /**
     * Always ends the progress state first, so both a success and a logout re-enable the inputs.
     * On logout, focus returns to the name field.
     */
    private void showLogin(boolean isLoggedIn, String userName) {
        showProgress(false);
        loginPane.setVisibility(isLoggedIn ? View.GONE : View.VISIBLE);
        logoutPane.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
        if (isLoggedIn) {
            userNameLabel.setText(userName);
        }
        else {
            loginNameInput.requestFocus();
        }
    }

    public void performLogout() {
        appContext.getUserService().logout();
    }

    /**
     * The checks use isBlank, so whitespace-only input fails. The name is checked before the
     * password, and it returns after the first failure, so at most one message shows. The typed
     * strings are read before the password field is cleared, and the form stays disabled until a
     * listener calls showLogin.
     */
    public void performLogin() {
    	dismissPopup();
        CharSequence name = loginNameInput.getText();
        if (StringUtils.isBlank(name)) {
            showErrorMessage(loginNameInput, "Please enter user name");
            return;
        }
        CharSequence password = loginPasswordInput.getText();
        if (StringUtils.isBlank(password)) {
            showErrorMessage(loginPasswordInput, "Please enter password");
            return;
        }
        showProgress(true);
        appContext.getUserService().login(loginNameInput.getText().toString(), loginPasswordInput.getText().toString());
        loginPasswordInput.setText("");
    }

    /**
     * While a request runs, the button and both inputs are disabled and the controls are dimmed to
     * half opacity behind the progress view.
     */
    private void showProgress(boolean show) {
        loginButton.setEnabled(!show);
        loginNameInput.setEnabled(!show);
        loginPasswordInput.setEnabled(!show);
        loginControls.setAlpha(show ? 0.5f : 1f);
        loginProgress.setVisibility(show ? VISIBLE : GONE);
    }
}
