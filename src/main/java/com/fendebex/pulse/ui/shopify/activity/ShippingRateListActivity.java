/*
 * List screen for choosing a shipping rate; it reads a pay-flow flag from the launching intent
 * and, on resume, shows a loading dialog once while the list has no adapter and no fetch is
 * running.
 */
package com.fendebex.pulse.ui.shopify.activity;

import android.os.Bundle;

import com.fendebex.pulse.ui.shopify.activity.base.SampleListActivity;
import com.obroro.fendebex.R;

public class ShippingRateListActivity extends SampleListActivity {

    private boolean isAndroidPayFlow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.CHOOSE_SHIPPING_RATE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra reads as false, and when there are no extras at all the field keeps
            // its default of false.
            isAndroidPayFlow = extras.getBoolean("com.fendebex.pulse.shopify.androidpayflow");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listView.getAdapter() == null && !isFetching) {
            isFetching = true;
            showLoadingDialog(R.string.LOADING_DATA_FROM_STORE);
        }
    }
}
