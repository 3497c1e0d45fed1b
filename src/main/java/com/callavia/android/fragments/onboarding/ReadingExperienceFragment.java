/*
 * Lets the user choose between the e-edition and the feed reading mode, saving the choice to Prefs
 * right away on every tap and animating a preview GIF for it. In onboarding, Save reports the
 * choice to analytics and completes onboarding; elsewhere, Save and the bottom text are hidden, so
 * a tap alone applies the choice. Option titles and descriptions come from remote navigation
 * config when present and not empty.
 */
package com.callavia.android.fragments.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.bumptech.glide.Glide;
import com.callavia.android.R;
import com.callavia.android.databinding.FragmentReadingExperienceBinding;
import com.callavia.android.db.Prefs;
import com.callavia.android.models.Navigation;
import com.callavia.android.utilities.AnalyticsCollector;
import com.callavia.android.utilities.Configuration;
import com.callavia.android.utilities.Utility;

import java.util.HashMap;
import java.util.Map;

public class ReadingExperienceFragment extends OnboardingFragment {

    private FragmentReadingExperienceBinding binding;
    /**
     * Becomes true on the first tap of either option and is never reset; Save reports it as
     * af_success, so keeping the preset choice without tapping sends false.
     */
    private boolean isClicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = FragmentReadingExperienceBinding.inflate(inflater, container, false);

        // Shows the saved preference on open; it also writes that value back and plays the preview
        // animation.
        setUI(Prefs.isEEdition());

        binding.bSave.setOnClickListener(v -> {
            Map<String,Object> payload = new HashMap<>();
            payload.put("af_success", isClicked);
            payload.put("af_tutorial_id", 4);
            payload.put("af_content", "Reader experience");
            AnalyticsCollector.sendAppsFlyerEvent(requireContext(), "af_tutorial_completion", payload);


            Bundle bundle = new Bundle();
            // The stored preference is reported as "eedition" or "feed" to both Firebase and
            // Google analytics.
            bundle.putString("preference", Prefs.isEEdition() ? "eedition" : "feed");
            AnalyticsCollector.sendFirebaseEvent("reading_preference", bundle);
            AnalyticsCollector.sendGoogleEvent("personalize", "reading_preference", Prefs.isEEdition() ? "eedition" : "feed");
            completeOnboarding();
        });
        binding.bSave.setVisibility(onboardingActivity == null ? View.GONE : View.VISIBLE);
        binding.tvBottomText.setVisibility(onboardingActivity == null ? View.GONE : View.VISIBLE);
        Utility.setSelectedButtonColors(binding.bSave);

        // Each option's icon, title and description get listeners with the same value, so tapping
        // any of them selects that option.
        binding.ivDigital.setOnClickListener(new ClickListener(false));
        binding.tvDigital.setOnClickListener(new ClickListener(false));
        binding.tvDigitalDescription.setOnClickListener(new ClickListener(false));

        binding.ivEEdition.setOnClickListener(new ClickListener(true));
        binding.tvEEdition.setOnClickListener(new ClickListener(true));
        binding.tvEEditionDescription.setOnClickListener(new ClickListener(true));


        if (Configuration.getNavigation() != null && Configuration.getNavigation().reader_experience != null) {
            Navigation.ReaderExperience readerExperience = Configuration.getNavigation().reader_experience;

            if (readerExperience.landing_1_title != null && !readerExperience.landing_1_title.isEmpty()) {
                binding.tvDigital.setText(readerExperience.landing_1_title);
            }

            if (readerExperience.landing_1_description != null && !readerExperience.landing_1_description.isEmpty()) {
                binding.tvDigitalDescription.setText(readerExperience.landing_1_description);
            }

            if (readerExperience.landing_2_title != null && !readerExperience.landing_2_title.isEmpty()) {
                binding.tvEEdition.setText(readerExperience.landing_2_title);
            }

            if (readerExperience.landing_2_description != null && !readerExperience.landing_2_description.isEmpty()) {
                binding.tvEEditionDescription.setText(readerExperience.landing_2_description);
            }
        }

        // The screen name depends on whether the fragment is hosted by onboarding.
        AnalyticsCollector.sendScreenEvent(onboardingActivity == null ? "Reading Experience" : "Onboarding (Reading Experience)");
        return binding.getRoot();
    }

    /**
     * Saves the choice first, swaps the two selection circles, slides the preview down, then after
     * 300 ms loads the chosen GIF and slides it up. Quick repeated taps queue several delayed
     * tasks, which run in order, so the last tap's GIF is shown.
     */
    private void setUI(boolean isEEdition) {
        Prefs.setEEdition(isEEdition);
        binding.ivEEdition.setImageResource(isEEdition ? R.drawable.circle_selected : R.drawable.circle_not_selected);
        binding.ivDigital.setImageResource(isEEdition ? R.drawable.circle_not_selected : R.drawable.circle_selected);

        binding.ivGif.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.slide_down));

        // The delayed task does nothing once the fragment has left its activity within the delay.
        binding.ivGif.postDelayed(() -> {
            // Skips the delayed work if the fragment has lost its context during the delay.
            if (getContext() == null) return;
            Glide.with(requireContext())
                    .load(isEEdition ? R.drawable.eedition_gif : R.drawable.digital_gif)
                    .into(binding.ivGif);

            binding.ivGif.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.slide_up));
        }, 300);
    }

    private class ClickListener implements View.OnClickListener {

        /**
         * Fixed when the listener is created: true selects the e-edition, false the feed.
         */
        private final boolean isEEdition;

        public ClickListener(boolean isEEdition) {
            this.isEEdition = isEEdition;
        }

        @Override
        public void onClick(View v) {
            isClicked = true;
            setUI(isEEdition);
        }
    }
}
