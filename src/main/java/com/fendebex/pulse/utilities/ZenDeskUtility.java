/*
 * Routes contact requests and reads the login state. Support goes to onSupportRequested with a
 * localized subject and tag 0; feedback uses tag 1. The non-support path of handleContactUs sends
 * an email intent instead.
 */
package com.fendebex.pulse.utilities;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.fendebex.pulse.ui.common.viewmodel.SBViewModel;
import com.obroro.fendebex.R;

public class ZenDeskUtility {

public static String details;

private static final long TICKET_FIELD_OS_VERSION = 24273979L;
private static final long TICKET_FIELD_DEVICE_MODEL = 24273989L;
private static final long TICKET_FIELD_DEVICE_MEMORY = 24273999L;
private static final long TICKET_FIELD_DEVICE_FREE_SPACE = 24274009L;
private static final long TICKET_FIELD_DEVICE_BATTERY_LEVEL = 24274019L;
private static final long TICKET_FIELD_APP_VERSION = 24328555L;


public void onAppSupportRequested(Activity activity) {
  onSupportRequested(activity, activity.getResources().getString(R.string.CUSTOMER_SUPPORT), 0);
}

public void onAppFeedbackRequested(Activity activity) {
  onSupportRequested(activity, activity.getResources().getString(R.string.APP_FEEDBACK), 1);
}

public void onSupportRequested(Activity activity, String subject, int tag) {
}

/**
 * A null activity returns without doing anything. Otherwise isSupport chooses between the support
 * request and an email with the feedback subject, an empty body and one recipient.
 */
public void handleContactUs(boolean isSupport, Activity activity) {
  if (activity == null)
    return;
  if (isSupport) {
    onAppSupportRequested(activity);
  } else {
    String[] recipient = new String[1];
    recipient[0] = "support@vendor.example";
    CommonUtils.sendEmailViaIntent(activity, recipient, activity.getResources().getString(R.string.APP_FEEDBACK), "");
  }
}

public boolean isUserLoggedIn(Fragment fragment) {
  // The view model is scoped to the fragment, and its class is taken from the SBViewModel
  // singleton's runtime class; the result is the LiveData's current value.
  SBViewModel viewModel = ViewModelProviders.of(fragment).get(SBViewModel.Companion.getInstance().getClass());

  boolean isUserLoggedIn = viewModel.getObservableIsUserRegistered().getValue();
return  isUserLoggedIn;

}
}
