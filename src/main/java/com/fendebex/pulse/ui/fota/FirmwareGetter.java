/*
 * Queries the Parse "Firmware" class in the background for rows matching the device's model number
 * and current hardware revision, newest first, and picks the first row whose firmware revision is
 * above the device's and whose minimum app major version is met. The outcome, or a network error,
 * goes to the FirmwareQueryListener set through setQueryListener, which is read only when the
 * background query finishes. A null device is reported at once with a null firmware and -1, and an
 * empty result gives null and 0.
 */
package com.fendebex.pulse.ui.fota;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.obroro.ss.commons.util.SbLog;
import com.fendebex.pulse.data.model.pojos.RevisionString;
import com.fendebex.pulse.utilities.sbpulse.PulseDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the newest firmware on Parse that fits the device's model and
 * hardware revision and reports it to the listener.
 */
public class FirmwareGetter {
  private String TAG = this.getClass().getSimpleName();

  private FirmwareQueryListener listener;

  public void setQueryListener(FirmwareQueryListener firmwareQueryListener) {
    this.listener = firmwareQueryListener;
  }

  public void query(final PulseDevice pulseDevice) {
    if (pulseDevice != null) {
      // The hardware revision is wrapped in a one-element list because whereContainedIn takes a
      // collection of accepted values.
      final List<String> compatibles = new ArrayList<>();
      compatibles.add(pulseDevice.getHardwareRevisionString().toString());
      ParseQuery<ParseObject> query = ParseQuery.getQuery("Firmware");
      query.whereEqualTo("modelNumber", pulseDevice.getModelNumber());
      query.whereContainedIn("compatibleHardwareRevision", compatibles);
      // Newest rows come first, so the loop below stops at the most recently created row that
      // qualifies.
      query.orderByDescending("createdAt");
      query.findInBackground(new FindCallback<ParseObject>() {
        @Override
        public void done(List<ParseObject> availableFirmwaresList, ParseException e) {
          if (e != null) {
            int code = e.getCode();
            // Error codes other than these two are passed to the listener's error callback.
            switch (code) {
              case ParseException.CONNECTION_FAILED:
                if (listener != null) {
                  listener.onInternetError(e);
                }
                break;
              // A missing object is treated like having no update: null firmware with compatCheck
              // 0.
              case ParseException.OBJECT_NOT_FOUND:
                SbLog.logw("up to date?");
                if (listener != null) {
                  listener.onFirmwareQueried(null, 0);
                }
                break;
              default:
                if (listener != null) {
                  listener.onInternetError(e);
                }
                break;
            }
          } else {
            ParseObject highestAvailableFirmware = null;
            if (availableFirmwaresList == null) {
              SbLog.loge(TAG, "Null availableFirmwaresList retrieved from Parse");
            } else if (availableFirmwaresList.isEmpty()) {
              listener.onFirmwareQueried(null, 0);
            } else {
              // take the first (newest) firmware that is newer than the device's and
              // supported by this app version
              for (ParseObject parseObject : availableFirmwaresList) {
                RevisionString serverFirmware = new RevisionString(
                    parseObject.getString("firmwareRevision"));

                int compatCheck = serverFirmware.compareTo(pulseDevice.getFirmwareString());
                boolean isFirmwareNewerThanCurrent = compatCheck > 0;

                // The app version is fixed at major 4. For example, a row with
                // minimumSoftwareRevision "5.1.0" has major 5, so the check gives -1 and the row
                // is skipped even if its firmware is newer. With "3.2.0" (major 3), the row
                // qualifies when its firmware is above the device's.
                int currentAppVersion = new RevisionString("4.0.0").major;
                int minimumAppVersionNeededToUpdateFirmware =
                    new RevisionString(parseObject.getString("minimumSoftwareRevision")).major;
                int appVersionCheck =
                    currentAppVersion >= minimumAppVersionNeededToUpdateFirmware ? 1 : -1;
                // True when the app's major version is at least the row's minimum.
                boolean appVersionIsOlderThanMinimumRequired = appVersionCheck > 0;

                if (isFirmwareNewerThanCurrent && appVersionIsOlderThanMinimumRequired) {
                  highestAvailableFirmware = parseObject;
                  break;
                }
              }

              // Stays 0 when no row qualified. Otherwise it holds the device firmware compared
              // against the chosen row's firmwareRevision, and both go to the listener.
              int compatCheck = 0;

              if (highestAvailableFirmware != null) {
                compatCheck = pulseDevice.getFirmwareString()
                    .compareTo(highestAvailableFirmware.getString("firmwareRevision"));
              }

              if (listener != null) {
                listener.onFirmwareQueried(highestAvailableFirmware, compatCheck);
              }
            }
          }
        }
      });
    } else {
      SbLog.loge(TAG, "Device is null");
      listener.onFirmwareQueried(null, -1);
    }
  }

  public interface FirmwareQueryListener {
    void onFirmwareQueried(ParseObject latestFirmware, int compatCheck);

    void onInternetError(Exception e);
  }
}
