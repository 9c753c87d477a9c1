/*
 * Settings screen with a back button, an auto-select switch and a multi-choice list of installed
 * package names. The switch writes through PreferencesUtils.setAutoSelectServer, which updates the
 * static flag and the saved preferences. List checks are restored from the "blockedAppList"
 * preferences file. On every tap the whole file is rewritten from the current checks, so its
 * values match the list.
 */
package dev.dev7.dvpn.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.interfaces.ChangeFragmentListener;
import dev.dev7.dvpn.utils.PreferencesUtils;
import dev.dev7.dvpn.utils.ServersUtils;

import java.util.ArrayList;
import java.util.Collection;

public class SettingsFragment extends Fragment {
    public static final String FRAGMENT_NAME = "SettingsFragment";
    /**
     * This is the root inflated in onCreateView; initVariables finds every control through it, so
     * it must run after the inflate.
     */
    private View SettingsFragmentView;
    private ChangeFragmentListener changeFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SettingsFragmentView = inflater.inflate(R.layout.fragment_settings, container, false);
        initVariables();
        return SettingsFragmentView;
    }

    private void initVariables() {
        // The cast throws ClassCastException if the host activity does not implement
        // ChangeFragmentListener.
        changeFragmentListener = ((ChangeFragmentListener) requireActivity());
        SettingsFragmentView.findViewById(R.id.settings_iv_back).setOnClickListener(view -> changeFragmentListener.backFragment());

        CompoundButton autoSelectSwitch = SettingsFragmentView.findViewById(R.id.settings_sw_auto_select);
        // The switch is set before its listener is attached, so restoring the stored value does
        // not write it back.
        autoSelectSwitch.setChecked(ServersUtils.AUTO_SELECT_SERVER_ON_TIMEOUT);
        autoSelectSwitch.setOnCheckedChangeListener((button, isChecked) -> PreferencesUtils.setAutoSelectServer(isChecked));

        // The checked packages are kept under the keys "0".."n-1", the form that
        // HomeFragment.startConnection reads back.
        SharedPreferences blockedApps = requireContext().getSharedPreferences("blockedAppList", Context.MODE_PRIVATE);
        ArrayList<String> packages = new ArrayList<>();
        for (ApplicationInfo app : requireContext().getPackageManager().getInstalledApplications(0))
            packages.add(app.packageName);
        // Natural string order fixes the positions, and the click handler relies on position i
        // matching packages.get(i).
        packages.sort(null);

        ListView appsList = SettingsFragmentView.findViewById(R.id.settings_lv_apps);
        appsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        appsList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, packages));
        // Only the stored values count, not their keys, so a package is checked if it appears
        // under any key.
        Collection<?> checkedPackages = blockedApps.getAll().values();
        for (int i = 0; i < packages.size(); i++)
            appsList.setItemChecked(i, checkedPackages.contains(packages.get(i)));
        appsList.setOnItemClickListener((parent, view, position, id) -> {
            // clear() drops every old key first. With five packages and positions 1 and 3 checked,
            // the file then holds only "0" for packages[1] and "1" for packages[3].
            SharedPreferences.Editor editor = blockedApps.edit().clear();
            int key = 0;
            for (int i = 0; i < packages.size(); i++) {
                if (appsList.isItemChecked(i))
                    editor.putString(String.valueOf(key++), packages.get(i));
            }
            // apply writes to disk later; the in-memory preferences already hold the new values.
            editor.apply();
        });
    }
}
