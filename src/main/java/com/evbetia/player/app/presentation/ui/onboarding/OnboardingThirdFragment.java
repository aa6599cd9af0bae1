/*
 * Final onboarding slide: it inflates its own layout, lets the base class wire navigation and
 * finish controls, then adds a demo button that shows a short toast.
 */
package com.evbetia.player.app.presentation.ui.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.evbetia.android.player.R;

public class OnboardingThirdFragment extends OnboardingBaseFragment {

    public static OnboardingThirdFragment newInstance() {
        return new OnboardingThirdFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_onboarding_third_slide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after super so the base wiring is done first; the demo button is not
        // null-checked, so this layout must contain start_demo_button.
        initDemoButton(view);
    }

    private void initDemoButton(View view) {
        Button playDemo = (Button)view.findViewById(R.id.start_demo_button);
        playDemo.setOnClickListener(v -> Toast.makeText(getContext(), "Play demo screen", Toast.LENGTH_SHORT).show());
    }
}
