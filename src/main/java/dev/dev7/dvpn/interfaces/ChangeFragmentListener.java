package dev.dev7.dvpn.interfaces;

import androidx.fragment.app.Fragment;

/**
 * Implemented by the host activity. Every fragment casts its activity to this to move between
 * screens.
 */
public interface ChangeFragmentListener {

    /**
     * Hides currentFragment and shows newFragment under tag. Unless skipBackStack is set, back
     * returns to currentFragment.
     */
    void changeFragment(Fragment currentFragment, Fragment newFragment, String tag, boolean skipBackStack);

    void backFragment();
}
