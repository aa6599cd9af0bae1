/*
 * Shows a page with a card that opens the screen-key entry screen and a log-out card whose
 * subtitle shows the current login name. onCreate takes the app context, and onViewCreated binds
 * views and handlers, then fills the subtitle. Log-out asks for confirmation first. The handlers
 * cast getActivity() without checking, so the host must implement IMainScreensListener.
 */
package com.evbetia.player.app.presentation.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evbetia.android.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;

public class MoreFragment extends Fragment {

    private IAndroidAppContext androidAppContext;

    private View playScreenKayCard;
    private View logOutCard;

    private TextView logOutSubTitle;


    public static MoreFragment newInstance() {
        return new MoreFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDependencies();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
        initListeners();
        init();
    }

    private void initDependencies() {
        androidAppContext = AndroidAppContext.getInstance();
    }

    private void initViews(View view) {
        playScreenKayCard = view.findViewById(R.id.play_screen_key_card);
        logOutCard = view.findViewById(R.id.log_out_card);
        logOutSubTitle = view.findViewById(R.id.log_out_subtitle);
    }

    private void initListeners() {
        playScreenKayCard.setOnClickListener(v -> ((IMainScreensListener) getActivity()).openPlayScreenKeyScreenImmediately());

        logOutCard.setOnClickListener(v -> showDialog());
    }

    private void init() {
        // Names longer than five characters are cut to five plus "...": "administrator" becomes
        // "admin...", while "guest" stays as is.
        String loginName = androidAppContext.getUserService().getUser().loginName;

        if (loginName.length() > 5) {
            loginName = loginName.substring(0, 5) + "...";
        }
        logOutSubTitle.setText(loginName);
    }

    private void showDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Are you sure?")
                .setPositiveButton("Yes", (dialogInterface, i) -> {
                    // Logout runs first, so updateShelfNavigation and the switch to the screen-key
                    // screen run against the logged-out state. "No" passes no listener, so that
                    // button only dismisses the dialog.
                    androidAppContext.getUserService().logout();

                    ((IMainScreensListener) getActivity()).updateShelfNavigation();
                    ((IMainScreensListener) getActivity()).openPlayScreenKeyScreenImmediately();
                })
                .setNegativeButton("No", null)
                .show();
    }
}
