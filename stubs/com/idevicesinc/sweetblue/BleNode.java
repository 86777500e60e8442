// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue;

public abstract class BleNode {

    public interface ConnectionFailListener {

        /** What a ConnectionFailListener wants after a failed connection attempt. */
        final class Please {
            private final boolean retry;

            private Please(boolean retry) {
                this.retry = retry;
            }

            public static Please retry() {
                return new Please(true);
            }

            public static Please doNotRetry() {
                return new Please(false);
            }

            public boolean isRetry() {
                return retry;
            }
        }
    }
}
