/*
 * Shows the order-complete layout and does nothing else; it extends the platform Activity instead
 * of the sample base classes.
 */
package com.fendebex.pulse.ui.shopify.activity;

import android.app.Activity;
import android.os.Bundle;

import com.obroro.fendebex.R;

public class OrderCompleteActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_complete);
    }
}
