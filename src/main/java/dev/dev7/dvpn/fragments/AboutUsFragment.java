/*
 * Inflates the about screen and hooks its back arrow to the host activity's backFragment
 * navigation.
 */
package dev.dev7.dvpn.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.interfaces.ChangeFragmentListener;

public class AboutUsFragment extends Fragment {
    public static final String FRAGMENT_NAME = "AboutUsFragment";
    private View AboutUsFragmentView;
    private ChangeFragmentListener changeFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AboutUsFragmentView = inflater.inflate(R.layout.fragment_about_us, container, false);
        initVariables();
        return AboutUsFragmentView;
    }

    private void initVariables() {
        // The host activity must implement ChangeFragmentListener; otherwise this cast throws
        // ClassCastException when the view is created.
        changeFragmentListener = ((ChangeFragmentListener) requireActivity());
        AboutUsFragmentView.findViewById(R.id.arrow_back).setOnClickListener(view -> changeFragmentListener.backFragment());

    }
}
