/*
 * Serves as the base for onboarding screens: when attached to an OnboardingActivity it keeps a
 * weak reference to it and forwards navigation, back, progress and completion calls there. Under
 * any other host the reference stays null and these helpers do nothing, which subclasses also use
 * to tell whether they are inside onboarding.
 */
package com.callavia.android.fragments.onboarding;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.callavia.android.activities.OnboardingActivity;

import java.lang.ref.WeakReference;

public abstract class OnboardingFragment extends Fragment {

    /**
     * Null unless attached to an OnboardingActivity; it is weak, so the fragment does not keep the
     * activity alive.
     */
    public WeakReference<OnboardingActivity> onboardingActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnboardingActivity) {
            this.onboardingActivity = new WeakReference<>((OnboardingActivity) context);
        }
    }

    public void showNextFragment(int position) {
        // Uses the current activity rather than the weak reference, so it does nothing once the
        // fragment is detached.
        FragmentActivity activity = getActivity();
        if (activity instanceof OnboardingActivity){
            ((OnboardingActivity) activity).showFragment(position);
        }
    }

    public void showNextFragment(int position, String argument) {
        if (onboardingActivity != null) {
            onboardingActivity.get().showFragment(position, argument);
        }
    }

    public void goBack() {
        if (onboardingActivity != null) {
            // Popping with a null name and flags 0 removes only the top back-stack entry.
            onboardingActivity.get().getSupportFragmentManager().popBackStackImmediate(null, 0);
        }
    }

    public void showProgress() {
        if (onboardingActivity != null) {
            onboardingActivity.get().showProgress();
        }
    }

    public void hideProgress() {
        if (onboardingActivity != null) {
            onboardingActivity.get().hideProgress();
        }
    }

    public void completeOnboarding() {
        if (onboardingActivity != null) {
            onboardingActivity.get().completeOnboarding();
        }
    }
}
