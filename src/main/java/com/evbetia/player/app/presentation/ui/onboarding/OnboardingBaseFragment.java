/*
 * Shared base for onboarding slide fragments. Once a subclass's view exists, it builds a property
 * store from the app's shared-preferences name, looks up optional arrow views and skip/finish
 * buttons by id, and wires their clicks. Arrow clicks reach the hosting activity only when it
 * implements IOnboardingListener. Skip and finish both close the activity and set the same boolean
 * key to true.
 */
package com.evbetia.player.app.presentation.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.evbetia.android.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.presentation.listener.IOnboardingListener;
import com.evbetia.player.app.store.AndroidPropertyStore;

public class OnboardingBaseFragment extends Fragment {

    protected View nextSlideView;
    protected View previousSlideView;
    protected Button skipButton;
    protected Button finishButton;
    private AndroidPropertyStore propertyStore;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super. The store is created before the listeners are wired because the skip
        // and finish handlers write to it.
        initDependencies();
        initView(view);
        initListeners();
    }

    private void initDependencies() {
        String sharedPreferencesName = AndroidAppContext.getSharedPreferencesName(getContext());
        propertyStore = new AndroidPropertyStore(getContext(), sharedPreferencesName);
    }

    private void initView(View view) {
        nextSlideView = view.findViewById(R.id.right_arrow);
        previousSlideView = view.findViewById(R.id.left_arrow);
        skipButton = (Button) view.findViewById(R.id.skip_button);
        finishButton = (Button) view.findViewById(R.id.finish_button);
    }

    private void initListeners() {
        // findViewById returns null when the layout lacks the id, so each view is guarded; a slide
        // layout without an arrow or button just gets no handler for it.
        if (nextSlideView != null) {
            nextSlideView.setOnClickListener(v -> {
                if (getActivity() != null && getActivity() instanceof IOnboardingListener) {
                    ((IOnboardingListener) getActivity()).goToNextSlide();
                }
            });
        }

        if (previousSlideView != null) {
            previousSlideView.setOnClickListener(v -> {
                if (getActivity() != null && getActivity() instanceof IOnboardingListener) {
                    ((IOnboardingListener) getActivity()).goBack();
                }
            });
        }

        if (skipButton != null) {
            skipButton.setOnClickListener(v -> {
                if (getActivity() != null) {
                    // finish() only schedules the activity's teardown, so the property write that
                    // follows still runs in this click.
                    getActivity().finish();
                    propertyStore.putBoolean("onboardingIsShown", true);
                }
            });
        }

        if (finishButton != null) {
            finishButton.setOnClickListener(v -> {
                if (getActivity() != null) {
                    getActivity().finish();
                    propertyStore.putBoolean("onboardingIsShown", true);
                }
            });
        }
    }
}
