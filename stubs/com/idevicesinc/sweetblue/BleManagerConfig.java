// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Interval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class BleManagerConfig {
    /** Callbacks run on the main thread when true, else on the library's own thread. */
    public boolean runOnMainThread = true;
    /** Batches scan results for this long; DISABLED reports each one at once. */
    public Interval scanReportDelay = Interval.DISABLED;
    public boolean loggingEnabled = false;

    /** Lets through only devices that advertise one of the given service UUIDs. */
    public static class DefaultScanFilter {
        final ArrayList<UUID> uuids = new ArrayList<>();

        public DefaultScanFilter(Collection<UUID> uuids) {
            if (uuids != null) {
                this.uuids.addAll(uuids);
            }
        }
    }
}
