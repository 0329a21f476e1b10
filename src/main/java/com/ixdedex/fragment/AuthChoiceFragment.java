/*
 * Screen offering the sign-in choices. onAttach keeps the host as an AuthActivity. onCreateView
 * inflates the layout, embeds the Google and Facebook setup fragments as child fragments, and
 * wires the new-account and password-login buttons to AuthActivity methods. The Google fragment is
 * embedded only when it reports support. onActivityResult passes every result it receives on to
 * the child fragments.
 */
package com.ixdedex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedex.R;
import com.ixdedex.activity.AuthActivity;

import java.util.List;

public class AuthChoiceFragment extends Fragment {
    private static final String LOG_TAG = AuthChoiceFragment.class.getSimpleName();

    private AuthActivity activity;

    public static Fragment newInstance() {
        return new AuthChoiceFragment();
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be an AuthActivity, or this cast throws ClassCastException. The button
        // listeners rely on this field.
        this.activity = (AuthActivity) activity;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_auth_choice, container, false);

        // Both init methods add fragments into containers from the layout inflated above, using
        // the child fragment manager.
        initGoogle();
        initFacebook();
        initIxdedex(view);

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragmentList = getChildFragmentManager().getFragments();

        // Each child fragment receives the same request code, result code and data.
        for (Fragment fragment : fragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* Local *************************************************************/

    public void initGoogle()  {
        // When Google sign-in isn't supported, nothing is added and its container stays empty.
        if (!GoogleSessionSetupFragment.isSupported(getActivity())) {
            return;
        }

        // Load GoogleSessionSetupFragment
        FragmentManager fragmentManager = getChildFragmentManager();

        // We need to check to see if our fragment has already been added, so it doesn't keep trying to re-show upon rotation
        if (fragmentManager.findFragmentById(R.id.login_with_google) == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = GoogleSessionSetupFragment.newInstance();

            fragmentTransaction.add(R.id.login_with_google, fragment);
            fragmentTransaction.commit();
        }
    }

    public void initFacebook()  {
        // Load FacebookSessionSetupFragment
        FragmentManager fragmentManager = getChildFragmentManager();

        // We need to check to see if our fragment has already been added, so it doesn't keep trying to re-show upon rotation
        if (fragmentManager.findFragmentById(R.id.login_with_facebook) == null) {
            // This follows the same add-once pattern as initGoogle, but without any support check.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = FacebookSessionSetupFragment.newInstance();

            fragmentTransaction.add(R.id.login_with_facebook, fragment);
            fragmentTransaction.commit();
        }
    }

    public void initIxdedex(View view) {
        View newAccountButton = view.findViewById(R.id.new_account);

        newAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Delegates to the activity stored in onAttach.
                activity.startNewAccount();
            }
        });

        View logInButton = view.findViewById(R.id.log_in_with_password);

        logInButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                activity.startLoginWithPassword();
            }
        });
    }
}
