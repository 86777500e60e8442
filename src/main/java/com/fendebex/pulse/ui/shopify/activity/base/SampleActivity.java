package com.fendebex.pulse.ui.shopify.activity.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.fendebex.pulse.ui.base.App;

/**
 * Base of the shop screens: the app, a loading dialog and the order summary. The store is an
 * outside server, and no order is kept in the app.
 */
public abstract class SampleActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    protected App getApp() {
        return (App) getApplication();
    }

    /**
     * Shows a spinner with the given message. Cancelling it closes the screen, since the screen has
     * nothing to show without its data.
     */
    protected void showLoadingDialog(int messageId) {
        dismissLoadingDialog();
        progressDialog = ProgressDialog.show(this, null, getString(messageId), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    private void dismissLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the order's state in the action bar: with no order kept in the app, there is none.
     */
    protected void updateOrderSummary() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(null);
        }
    }

    @Override
    protected void onDestroy() {
        dismissLoadingDialog();
        super.onDestroy();
    }
}
