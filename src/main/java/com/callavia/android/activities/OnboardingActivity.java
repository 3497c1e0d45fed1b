/*
 * Hosts the onboarding steps in one fragment container. Each step's fragment is chosen from an
 * integer position that the steps pass back through showFragment. The first step is placed only on
 * a fresh start, because after recreation the fragment manager restores the container itself. The
 * progress calls forward to the base screen's dialog, and completion calls finish().
 */
package com.callavia.android.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.callavia.android.R;
import com.callavia.android.databinding.ActivityOnboardingBinding;
import com.callavia.android.fragments.onboarding.LoginFragment;
import com.callavia.android.fragments.onboarding.NotificationsListFragment;
import com.callavia.android.fragments.onboarding.ReadingExperienceFragment;
import com.callavia.android.fragments.onboarding.SubscribeFragment;

/**
 * The app's start: the onboarding steps, shown by the positions the steps ask for. 0 login,
 * 1 sign-up (the login screen), 2 subscribe, 3 notifications, 5 reading experience.
 */
public class OnboardingActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ActivityOnboardingBinding.inflate(getLayoutInflater()).getRoot());
        // savedInstanceState is non-null after recreation, when the restored step is already in
        // the container. Showing login again then would reset the flow.
        if (savedInstanceState == null)
            showFragment(0);
    }

    public void showFragment(int position) {
        showFragment(position, null);
    }

    /**
     * Each step after the first goes on the back stack, so going back returns to the step before.
     */
    public void showFragment(int position, String argument) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new LoginFragment();
                break;
            case 1:
                // Sign-up leaves for another activity, so no fragment transaction runs.
                LoginActivity.newInstance(this, LoginActivity.FROM_ONBOARDING);
                return;
            case 2:
                fragment = SubscribeFragment.newInstance(argument);
                break;
            case 3:
                fragment = new NotificationsListFragment();
                break;
            case 5:
                fragment = new ReadingExperienceFragment();
                break;
            // Any position not listed, such as 4, does nothing.
            default:
                return;
        }
        FragmentManager manager = getSupportFragmentManager();
        // first is true only while the container is empty. The initial step therefore stays off
        // the back stack, and pressing back from it leaves the activity instead of showing an
        // empty container.
        boolean first = manager.findFragmentById(R.id.fragmentContainer) == null;
        FragmentTransaction transaction = manager.beginTransaction()
                .replace(R.id.fragmentContainer, fragment);
        if (!first)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    public void showProgress() {
        showProgressDialog();
    }

    public void hideProgress() {
        hideProgressDialog();
    }

    public void completeOnboarding() {
        finish();
    }
}
