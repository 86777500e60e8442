/*
 * Drives the device list on the retail setup screen: a RecyclerView adapter that shows one info
 * row while no device is known, and otherwise one row per PulseDevice with a colour icon, its name
 * and a status text. Devices enter through setDevicesFound. Their states change either one at a
 * time by address (setDeviceConnecting, setDeviceSettingUp, setDeviceConnected,
 * setDeviceDisconnected) or in bulk through updateDevices. onBindViewHolder turns the numeric
 * state 0 to 4 into a call on DeviceViewHolder. Tapping an offline row marks it connecting and
 * asks the host fragment to connect. Once updateDevices sees two connected devices, it reports the
 * pair after a short delay.
 */
package com.fendebex.pulse.ui.retail;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendebex.pulse.ui.common.views.SBPulseStatusView;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.HashMap;

public class RetailSetupDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids; noDeviceType is used only while mDevices is empty, for the single placeholder
     * row.
     */
    private static final int noDeviceType = 1;
    private static final int deviceType = 2;

    private AdapterListener mListener;
    private Context context;
    private LayoutInflater inflater;
    private int tintColor;
    /**
     * Adapter positions match indexes in this list whenever it is non-empty; the by-address
     * setters and the bind both rely on this.
     */
    private ArrayList<PulseDevice> mDevices = new ArrayList<>();

    public interface AdapterListener {
        void onDeviceConnected(PulseDevice device);

        void onDevicesConnected(PulseDevice left, PulseDevice right);

        void onDeviceConnect(PulseDevice device);
    }

    public RetailSetupDeviceAdapter(Fragment fragment) {
        // The host fragment must implement AdapterListener, or this cast throws
        // ClassCastException.
        this.mListener = (AdapterListener) fragment;
        this.context = fragment.getContext();
        this.inflater = LayoutInflater.from(this.context);
        // Reads SBPrimaryColor from the current theme and falls back to black; the TypedArray must
        // be recycled after use.
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.SBPrimaryColor});
        tintColor = a.getColor(0, Color.BLACK);
        a.recycle();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == noDeviceType) {
            return new InfoViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_setup_text, parent, false));
        } else if (viewType == deviceType)
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_setup_device, parent, false));
        // getItemViewType only returns the two types above, so it never leads here.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // The info row needs no binding; its text comes from the row_setup_text layout.
        if (holder instanceof DeviceViewHolder) {

            final PulseDevice pulseDevice = mDevices.get(position);

            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;

            // Left text: device name
            deviceViewHolder.deviceNameView.setText(pulseDevice.getName());

            int resId;
            // Picks the icon from the first colour code; any code outside 1 to 6, for example 0,
            // gets the white icon.
            switch (pulseDevice.getFirstColorCode()) {
                case 1:
                    resId = R.drawable.ic_cell_device_green;
                    break;
                case 2:
                    resId = R.drawable.ic_cell_device_blue;
                    break;
                case 3:
                    resId = R.drawable.ic_cell_device_pink;
                    break;
                case 4:
                    resId = R.drawable.ic_cell_device_no_color;
                    break;
                case 5:
                    resId = R.drawable.ic_cell_device_azure;
                    break;
                case 6:
                    resId = R.drawable.ic_cell_device_orange;
                    break;
                default:
                    resId = R.drawable.ic_cell_device_white;
            }
            deviceViewHolder.deviceImageView.setImageResource(resId);

            // right text - status

            int state = pulseDevice.getState();

            // this determines layout state
            if (state == 0) {
                // State 0 is offline and 4 is connected with a battery level. A state outside 0 to
                // 4 calls no setter, so a recycled holder keeps the text and holder state of the
                // row it showed before.
                deviceViewHolder.setConnected(false, 0);
            } else if (state == 4) {
                deviceViewHolder.setConnected(true, pulseDevice.getBatteryPercentage());
            } else if (state == 1) {
                deviceViewHolder.setSearching();
            } else if (state == 2) {
                deviceViewHolder.setConnecting();
            } else if (state == 3) {
                deviceViewHolder.setSettingUp();
            }

            // The listener is replaced on every bind, so a recycled holder always reports to the
            // device it currently shows.
            deviceViewHolder.setOnDeviceRowListener(new DeviceViewHolder.DeviceRowListener() {
                @Override
                public void onConnectPressed() {
                    // Setting state 2 before the callback and rebinding makes the row show
                    // "connecting" at once, and further taps are ignored.
                    pulseDevice.setState(2);
                    mListener.onDeviceConnect(pulseDevice);
                    notifyItemChanged(position);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {

        // show device
        if (mDevices.size() == 0)
            return noDeviceType;
        return deviceType;
    }

    @Override
    public int getItemCount() {

        if (mDevices.size() == 0)
            return 1;
        return mDevices.size();
    }

    /**
     * Appends only devices that are not already present by equals(); existing entries are not
     * updated here, and devices missing from the new list are not removed.
     */
    public void setDevicesFound(ArrayList<PulseDevice> devices) {

        for (int i = 0; i < devices.size(); i++) {

            PulseDevice pulseDevice = devices.get(i);
            if (!mDevices.contains(pulseDevice)) {

                // beware mDevices was empty earlier
                mDevices.add(pulseDevice);

                // Also notify that had been inserted and all subsequent items listed below will change
                int insertedPosition = mDevices.size() - 1;
                // The first device takes the slot of the info row, so the item count stays 1 and
                // position 0 is changed rather than inserted. Example: from empty, adding A gives
                // changed(0); adding B next gives inserted(1).
                if (insertedPosition == 0)
                    notifyItemChanged(0);
                else
                    notifyItemInserted(insertedPosition);
                // Because devices are appended at the end, this range always has length 1 and
                // covers just the new row.
                notifyItemRangeChanged(insertedPosition, mDevices.size() - insertedPosition);
            }
        }
    }

    public void clearDevices() {
        connectedDevicesCount = 0;
        mDevices.clear();
        // A full rebind; with the list empty, the adapter falls back to the single info row.
        notifyDataSetChanged();
    }

    /**
     * Every device with a matching address is set to state 2; if there is no match, nothing
     * changes and no notification is sent.
     */
    public void setDeviceConnecting(String address) {

        for (int i = 0; i < mDevices.size(); i++) {
            PulseDevice pulseDevice = mDevices.get(i);
            if (pulseDevice.getAddress().equals(address)) {
                pulseDevice.setState(2);
                notifyItemChanged(i);
            }
        }
    }

    public void setDeviceSettingUp(String address) {

        for (int i = 0; i < mDevices.size(); i++) {
            PulseDevice pulseDevice = mDevices.get(i);
            if (pulseDevice.getAddress().equals(address)) {
                pulseDevice.setState(3);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Returns the first device whose address matches, or null if none does.
     */
    public PulseDevice getDevice(String address)
    {
        for (int i = 0; i < mDevices.size(); i++) {
            if (mDevices.get(i).getAddress().equals(address))
                return mDevices.get(i);
        }
        return null;
    }

    /**
     * Renames the device and marks it state 4. This does not call the listener; the paired
     * callback comes only from updateDevices.
     */
    public void setDeviceConnected(String address, String name) {

        for (int i = 0; i < mDevices.size(); i++) {

            if (mDevices.get(i).getAddress().equals(address)) {

                mDevices.get(i).setName(name);
                mDevices.get(i).setState(4);
                notifyItemChanged(i);
            }
        }
    }

    public void setDeviceDisconnected(String address, String name) {

        for (int i = 0; i < mDevices.size(); i++) {

            if (mDevices.get(i).getAddress().equals(address)) {

                mDevices.get(i).setName(name);
                mDevices.get(i).setState(0);
                notifyItemChanged(i);
            }
        }
    }

    int connectedDevicesCount = 0;

    /**
     * Merges a snapshot keyed by address. A differing entry replaces the row with a new
     * PulseDevice built from it. A missing entry marks the row offline. An equal entry leaves the
     * row as it is. Devices in the map that are not in the list are ignored.
     */
    public void updateDevices(HashMap<String, PulseDevice> devices) {

        final ArrayList<PulseDevice> connectedDevices = new ArrayList<>();

        for (int i = 0; i < mDevices.size(); i++) {

            PulseDevice pulseDeviceOld = mDevices.get(i);
            PulseDevice pulseDeviceNew = devices.get(pulseDeviceOld.getAddress());

            if (pulseDeviceNew != null && !pulseDeviceNew.equals(pulseDeviceOld)) {

                mDevices.set(i, new PulseDevice(pulseDeviceNew));
                notifyItemChanged(i);

            } else if (pulseDeviceNew == null) {
                pulseDeviceOld.setState(0);
                // notify disconnected
                notifyItemChanged(i);
            }

            // once two devices are connected, report them to the listener
            if (mDevices.get(i).getState() == 4) {

                connectedDevices.add(mDevices.get(i));

                // Fires only when the count reaches exactly 2, so a third connected device posts
                // nothing more. The list is local to each call, so every call that sees two
                // connected devices posts again. new Handler() binds to the calling thread's
                // Looper and runs the callback 300 ms later.
                if (connectedDevices.size() == 2)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onDevicesConnected(connectedDevices.get(0), connectedDevices.get(1));
                        }
                    }, 300);
            }
        }
    }

    /**
     * Static, so it reaches the adapter only through the DeviceRowListener set at bind time.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        DeviceRowListener mListener;
        public interface DeviceRowListener {
            void onConnectPressed();
        }

        View rowView;
        TextView deviceNameView;
        ImageView deviceImageView;
        TextView connectionStateView;
        SBPulseStatusView statusView;
        /**
         * Coarse row state: searching and setting up both count as CONNECTING, so only OFFLINE
         * rows respond to taps.
         */
        private int state;

        public static final int OFFLINE = 0;
        public static final int CONNECTED = 1;
        public static final int CONNECTING = 2;

        boolean isOpen = false;

        String connected, connecting, searching, settingUp, offline;
        int enabledColor, disabledColor;

        DeviceViewHolder(View itemView) {
            super(itemView);

            rowView = itemView.findViewById(R.id.SBSettingsRowView);
            deviceNameView = (TextView) itemView.findViewById(R.id.titleTextView);
            deviceImageView = (ImageView) itemView.findViewById(R.id.deviceImageView);
            connectionStateView = (TextView) itemView.findViewById(R.id.connectionTextView);
            statusView = (SBPulseStatusView) itemView.findViewById(R.id.statusView);

            connected = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_CONNECTED);
            connecting = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_CONNECTING);
            searching = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_SEARCHING);
            settingUp = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_SETTING_UP);
            offline = itemView.getContext().getResources().getString(R.string.DEVICE_STATUS_DISCONNECTED);

            // Both colours fall back to white when the theme does not define the attribute.
            TypedArray a = itemView.getContext().obtainStyledAttributes(new int[]{R.attr.SBPrimaryColor, R.attr.SBInactiveColor});
            enabledColor = a.getColor(0, Color.WHITE);
            disabledColor = a.getColor(1, Color.WHITE);
            a.recycle();

            rowView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Taps are ignored unless the row is offline, which avoids repeated connect
                    // requests.
                    if (state == OFFLINE)
                        mListener.onConnectPressed();
                }
            });
        }

        public void setOnDeviceRowListener(DeviceRowListener listener) {
            this.mListener = listener;
        }

        /**
         * The battery value reaches the status view only when connected; offline always passes 0.
         */
        public void setConnected(boolean connected, int battery) {

            if (connected) {
                state = CONNECTED;

                connectionStateView.setText(this.connected);
                statusView.setConnected(true, false, battery);
            } else {

                state = OFFLINE;

                connectionStateView.setText(this.offline);
                statusView.setConnected(false, false, 0);
            }
        }

        public void setConnecting() {

            state = CONNECTING;

            connectionStateView.setText(this.connecting);
            statusView.setConnecting();
        }

        /**
         * Shows the "searching" text but draws the status view as disconnected, unlike
         * setConnecting and setSettingUp.
         */
        public void setSearching() {

            state = CONNECTING;

            connectionStateView.setText(this.searching);
            statusView.setConnected(false, false, 0);
        }

        public void setSettingUp() {

            state = CONNECTING;

            connectionStateView.setText(this.settingUp);
            statusView.setConnecting();
        }
    }

    /**
     * An inner, non-static class; the adapter never sets titleView, so the row shows whatever the
     * layout provides.
     */
    class InfoViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public InfoViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.titleView);
        }
    }
}
