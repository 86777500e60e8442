package com.fendebex.pulse.ui.shopify.activity;

import android.os.Bundle;

import com.fendebex.pulse.ui.shopify.activity.base.SampleActivity;
import com.obroro.fendebex.R;

/**
 * Checkout screen: shows the order summary. Payment happens on the store server.
 */
public class CheckoutActivity extends SampleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.CHECKOUT);
        updateOrderSummary();
    }
}
