/*
 * Sets the discount layout and title, calls getApp and updateOrderSummary from the base class, and
 * turns wallet error codes into toasts. Code 406 counts as recoverable and sends the user back to
 * the product list; any other code only shows a failure toast.
 */
package com.fendebex.pulse.ui.shopify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obroro.ss.commons.util.SbLog;
import com.fendebex.pulse.ui.shopify.activity.base.SampleActivity;
import com.obroro.fendebex.R;

public class DiscountActivity extends SampleActivity {

    /**
     * The tag comes from CheckoutActivity's name, so this activity logs under that tag.
     */
    private static final String LOG_TAG = CheckoutActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.APPLY_DISCOUNTS);

        setContentView(R.layout.discount_activity);
        getApp();

        updateOrderSummary();
    }

    private void handleGoogleWalletError(int errorCode) {
        switch (errorCode) {
            // A spending limit error can be fixed by changing the cart, so the user is sent back
            // to the product list.
            case 406:
                // This is recoverable as the user can adjust their cart items to get a lower amount.
                SbLog.loge(LOG_TAG, "Spending limit exceeded");
                Toast.makeText(this, "Spending Limit exceeded. Please adjust your cart and try again", Toast.LENGTH_SHORT).show();
                launchProductListActivity();
                break;
            default:
                // Unrecoverable - show a toast
                SbLog.loge(LOG_TAG, "Unrecoverable wallet error:" + errorCode);
                Toast.makeText(this, "Could not complete the checkout, please try again later", Toast.LENGTH_SHORT).show();
        }

    }

    private void launchProductListActivity() {
        Intent intent = new Intent(this, ProductListActivity.class);
        startActivity(intent);
    }

    /**
     * Single callback that passes back the text entered in a dialog.
     */
    public interface TextEntryDialogListener {
        void onTextSubmitted(String text);
    }

}
