/*
 * Shows one onboarding slide. Its title, subtitle, background, frame and GIF animation all come
 * from resource IDs that newInstance packs into the fragment's arguments. onViewCreated reads
 * those IDs back, fills the views and loads the animation with Glide. It also wires the buttons so
 * they call back into the host activity through IOnboardingListener. When the showFinishButton
 * flag is set, a finish button replaces the next button, which is how the last slide is marked.
 */
package com.evbetia.player.app.presentation.ui.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.evbetia.android.player.R
import com.evbetia.player.app.presentation.listener.IOnboardingListener

class OnBoardingFragment : Fragment() {


    /**
     * The view is inflated without being attached to the container; it is filled in later, in
     * onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the fragment has no arguments, this whole block is skipped and only the back button
        // gets a listener. A key missing from the Bundle reads back as 0 or false.
        val arg = arguments
        arg?.let {
            val titleTextView = view.findViewById<TextView>(R.id.title)
            val titleId = it.getInt(titleResIdKey)
            // getText keeps any styling spans defined in the string resource, which getString
            // would drop.
            titleTextView.text = this.getText(titleId)

            val subtitleTextView = view.findViewById<TextView>(R.id.subtitle)
            val subtitleId = it.getInt(subtitleResIdKey)
            subtitleTextView.text = this.getText(subtitleId)

            val backgroundImageView = view.findViewById<ImageView>(R.id.onboarding_animation_background)
            val backgroundResId = it.getInt(backgroundResIdKey)
            backgroundImageView.setImageResource(backgroundResId)

            val frameImageView = view.findViewById<ImageView>(R.id.onboarding_animation_frame)
            val frameResId = it.getInt(frameResIdKey)
            frameImageView.setImageResource(frameResId)

            val onboardingAnimationResId = it.getInt(onboardingAnimationResIdKey)
            // Glide ties this request to the activity's lifecycle. It decodes the drawable ID as
            // an animated GIF and puts it into the animation view.
            Glide.with(requireActivity())
                .asGif()
                .load(onboardingAnimationResId)
                .into(view.findViewById(R.id.onbroading_animation))

            val onboardingAnimationBackgroundImageView = view.findViewById<ImageView>(R.id.onboarding_animation_background)
            val onboardingAnimationBackgroundId = it.getInt(backgroundResIdKey)
            onboardingAnimationBackgroundImageView.setImageResource(onboardingAnimationBackgroundId)


            val nextButton = view.findViewById<Button>(R.id.next_button)
            // The host activity must implement IOnboardingListener; with any other host, this cast
            // throws ClassCastException when the button is clicked.
            nextButton.setOnClickListener {
                (activity as IOnboardingListener).goToNextSlide()
            }

            // For the last slide, the finish button is wired and made visible. The next button is
            // set to GONE so it also gives up its space in the layout. On other slides, both
            // buttons keep their layout defaults.
            val finishButtonIsShown = it.getBoolean(showFinishButtonKey)
            if (finishButtonIsShown){
                val finishButton = view.findViewById<Button>(R.id.finish_button)
                finishButton.setOnClickListener {
                    (activity as IOnboardingListener).goFinish()
                }
                finishButton.visibility = View.VISIBLE
                nextButton.visibility = View.GONE
            }
        }

        // This is wired outside the arguments block, so it works even when the fragment has no
        // arguments. Despite its skip_button ID, it steps back one slide.
        val prevButton = view.findViewById<Button>(R.id.skip_button)
        prevButton.setOnClickListener {
            (activity as IOnboardingListener).goBack()
        }
    }

    companion object {
        private const val backgroundResIdKey = "backgroundResId"
        private const val frameResIdKey = "frameResId"
        private const val onboardingAnimationResIdKey = "onboardingAnimationResId"
        private const val titleResIdKey = "titleResId"
        private const val subtitleResIdKey = "subtitleResId"
        private const val showFinishButtonKey = "showFinishButton"
        /**
         * The IDs go into a Bundle rather than constructor parameters, so the framework can
         * recreate the fragment with the same content after a configuration change or process
         * death. showFinishButton defaults to false and is set only for the final slide.
         */
        fun newInstance(@DrawableRes backgroundResId: Int, @DrawableRes frameResId: Int, @DrawableRes onboardingAnimationResId: Int, @StringRes titleResId: Int, @StringRes subtitleResId: Int, showFinishButton: Boolean = false): OnBoardingFragment {
            val args = Bundle()
            args.putInt(backgroundResIdKey, backgroundResId)
            args.putInt(frameResIdKey, frameResId)
            args.putInt(onboardingAnimationResIdKey, onboardingAnimationResId)
            args.putInt(titleResIdKey, titleResId)
            args.putInt(subtitleResIdKey, subtitleResId)
            args.putBoolean(showFinishButtonKey, showFinishButton)
            val fragment = OnBoardingFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
