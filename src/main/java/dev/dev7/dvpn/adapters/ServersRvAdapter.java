/*
 * Shows each server object of a JSON array as a RecyclerView row with its title, subtitle and flag
 * image, and gives the row a different background when its vpn_server_id matches
 * ServersUtils.SELECTED_SERVER. While V2Ray isn't connected, each bind also queues a PingRunnable
 * that writes into the row's ping text; otherwise the row shows "N/A". Row clicks go to
 * ServerAdapterCallbacks with the position and the server object. changeDataSet swaps the whole
 * array and redraws, and stopPinging cancels the runnable kept from the latest bind.
 */
package dev.dev7.dvpn.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dev.dev7.dvpn.R;
import dev.dev7.dvpn.network.HttpRequestWrapper;
import dev.dev7.dvpn.ping.PingRunnable;
import dev.dev7.dvpn.utils.ServersUtils;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.AppConfigs;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServersRvAdapter extends RecyclerView.Adapter<ServersRvAdapter.ServersViewHolder> {

    private final Context context;
    private final Activity activity;
    private final ServerAdapterCallbacks callbacks;
    /**
     * Held by reference and replaced whole by changeDataSet; every bind and click reads the
     * current array.
     */
    private JSONArray ServerList;
    /**
     * Only the runnable from the most recent bind is kept, so this is what stopPinging cancels.
     */
    private PingRunnable mPingRunnable;

    public ServersRvAdapter(Context context, Activity activity, JSONArray ServerList, ServerAdapterCallbacks callbacks) {
        this.context = context;
        this.activity = activity;
        this.ServerList = ServerList;
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public ServersViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_server, viewGroup, false);
        return new ServersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServersViewHolder holder, int position) {
        try {
            // The selected server is matched by its id string rather than by object identity. A
            // missing key or a null SELECTED_SERVER throws, and the catch at the end leaves the
            // row with whatever was set before that step.
            if (ServerList.getJSONObject(position).getString("vpn_server_id").equals(ServersUtils.SELECTED_SERVER.getString("vpn_server_id"))) {
                holder.serverItemLayout.setBackground(context.getDrawable(R.drawable.bg_btn_cold));
            } else {
                holder.serverItemLayout.setBackground(context.getDrawable(R.drawable.bg_btn_servers));
            }

            holder.serverTitle.setText(ServerList.getJSONObject(position).getString("vpn_server_en_title"));
            holder.serverDesc.setText(ServerList.getJSONObject(position).getString("vpn_server_en_sub_title"));

            switch (ServerList.getJSONObject(position).getString("vpn_server_signal")) {
                case "a":
                    break;
                case "b":
                    break;
            }

            // The click handler captures the position from bind time. notifyDataSetChanged rebinds
            // the visible rows after a data swap, so the position indexes the array as it is now.
            holder.serverItemLayout.setOnClickListener(view -> {
                try {
                    callbacks.onServerClicked(position, ServerList.getJSONObject(position));
                } catch (Exception ignored) {
                }
            });

            HttpRequestWrapper.LoadImageFromURL(activity, ServerList.getJSONObject(position).getString("vpn_server_flag"), holder.serverIcon);

            // Pings are skipped while connected. On SERIAL_EXECUTOR the runnables run one after
            // another, so each newly bound row waits behind the earlier ones.
            if (V2rayController.getConnectionState() != AppConfigs.V2RAY_STATES.V2RAY_CONNECTED) {
                mPingRunnable = new PingRunnable(ServerList.getJSONObject(position).getString("vpn_server_ip"), holder.serverPing, activity, context);
                AsyncTask.SERIAL_EXECUTOR.execute(mPingRunnable);
            } else {
                holder.serverPing.setText("N/A");
            }

        } catch (Exception ex) {
        }
    }

    /**
     * mPingRunnable is still null if no row has been bound while disconnected, so the null check
     * is needed.
     */
    public void stopPinging() {
        if (mPingRunnable != null) {
            mPingRunnable.cancel();
        }
    }

    @Override
    public int getItemCount() {
        return ServerList.length();
    }

    /**
     * Calling notifyDataSetChanged rebinds every visible row, which reapplies the highlight and
     * queues fresh pings.
     */
    public void changeDataSet(JSONArray arrayList) {
        ServerList = arrayList;
        notifyDataSetChanged();
    }

    public interface ServerAdapterCallbacks {
        void onServerClicked(int pos, JSONObject clickedServer);
    }

    /**
     * Looks up the row's views once so that onBindViewHolder doesn't search the layout on every
     * bind.
     */
    public static class ServersViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout serverItemLayout;
        final ImageView serverIcon;
        final ImageView signalIcon;
        final TextView serverTitle;
        final TextView serverDesc;
        final TextView serverPing;

        public ServersViewHolder(@NonNull View itemView) {
            super(itemView);
            serverItemLayout = itemView.findViewById(R.id.is_server_holder);
            serverIcon = itemView.findViewById(R.id.is_server_image);
            signalIcon = itemView.findViewById(R.id.is_server_signal);
            serverTitle = itemView.findViewById(R.id.is_server_name);
            serverDesc = itemView.findViewById(R.id.is_server_desc);
            serverPing = itemView.findViewById(R.id.is_server_ping);
        }
    }
}
