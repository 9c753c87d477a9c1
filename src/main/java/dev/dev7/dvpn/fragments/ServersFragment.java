/*
 * Lists AppConfigs.FREE_SERVERS_LIST through ServersRvAdapter and filters it by title as the user
 * types. When a row is clicked, a different server object is saved to preferences, set as
 * ServersUtils.SELECTED_SERVER and reported to the static ChangeServerListener. The fragment then
 * always navigates back. Pinging is stopped on the back arrow and on detach.
 */
package dev.dev7.dvpn.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.adapters.ServersRvAdapter;
import dev.dev7.dvpn.interfaces.ChangeFragmentListener;
import dev.dev7.dvpn.interfaces.ChangeServerListener;
import dev.dev7.dvpn.utils.AppConfigs;
import dev.dev7.dvpn.utils.PreferencesUtils;
import dev.dev7.dvpn.utils.ServersUtils;

import java.util.Locale;

import org.json.JSONArray;

public class ServersFragment extends Fragment {
    public static final String FRAGMENT_NAME = "ServersFragment";
    /**
     * Static, so a listener set once by the host applies to every instance of this fragment. It
     * may be null, and the click handler checks for that.
     */
    private static ChangeServerListener changeServerListener = null;
    private EditText EtSearch;
    private View ServersFragmentView;
    private ChangeFragmentListener changeFragmentListener;
    private ServersRvAdapter serversRvAdapter;

    public static void setChangeServerListener(ChangeServerListener changeServerListener) {
        ServersFragment.changeServerListener = changeServerListener;
    }

    @Override
    public void onDetach() {
        // serversRvAdapter is created in onCreateView, which may never have run.
        if (serversRvAdapter != null)
            serversRvAdapter.stopPinging();
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ServersFragmentView = inflater.inflate(R.layout.fragment_servers, container, false);
        initVariables();
        return ServersFragmentView;
    }

    private void initVariables() {
        // Throws ClassCastException if the host activity doesn't implement ChangeFragmentListener.
        changeFragmentListener = ((ChangeFragmentListener) requireActivity());
        ServersFragmentView.findViewById(R.id.servers_iv_back).setOnClickListener(view -> {
            // Cancels the pending ping before leaving, so it doesn't keep writing into rows that
            // are going away.
            serversRvAdapter.stopPinging();
            changeFragmentListener.backFragment();
        });

        EtSearch = ServersFragmentView.findViewById(R.id.servers_et_search);
        RecyclerView recyclerView = ServersFragmentView.findViewById(R.id.server_recycler_view);
        // The row size doesn't depend on the data, so RecyclerView can skip re-measuring itself
        // when the data set changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));

        serversRvAdapter = new ServersRvAdapter(requireContext(), requireActivity(), AppConfigs.FREE_SERVERS_LIST, (index, selectedServer) -> {
            // Compared by reference: only the very same JSONObject that is already SELECTED_SERVER
            // counts as unchanged and skips the save and the notification.
            if (selectedServer != ServersUtils.SELECTED_SERVER) {
                PreferencesUtils.saveServer(selectedServer);
                ServersUtils.SELECTED_SERVER = selectedServer;
                if (changeServerListener != null) {
                    changeServerListener.onChangedServer();
                }
            }
            // Navigation back happens whether or not the selection changed.
            changeFragmentListener.backFragment();
        });
        recyclerView.setAdapter(serversRvAdapter);

        initSearchEngine();
    }

    private void initSearchEngine() {
        EtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One character or an empty field shows the full list again. For example, "f"
                // lists every server, while "fr" filters the list.
                if (s.length() < 2) {
                    serversRvAdapter.changeDataSet(AppConfigs.FREE_SERVERS_LIST);
                } else {
                    searchFor(s.toString().toLowerCase(Locale.ROOT));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Rebuilds the visible list from the full list on each call rather than narrowing the previous
     * result, so deleting characters widens the matches again. It is a case-insensitive substring
     * match on vpn_server_en_title. Entries without that key throw and are skipped. The filtered
     * array holds the same objects as the full list, so the reference check in the click handler
     * still works.
     */
    private void searchFor(String value) {
        JSONArray newList = new JSONArray();
        for (int i = 0; i < AppConfigs.FREE_SERVERS_LIST.length(); i++) {
            try {
                if (AppConfigs.FREE_SERVERS_LIST.getJSONObject(i).getString("vpn_server_en_title").toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))) {
                    newList.put(AppConfigs.FREE_SERVERS_LIST.getJSONObject(i));
                }
            } catch (Exception ignored) {
            }
        }
        serversRvAdapter.changeDataSet(newList);
    }
}
