package com.fendebex.pulse.ui.shopify.activity;

import android.os.Bundle;

import com.fendebex.pulse.ui.shopify.activity.base.SampleListActivity;
import com.obroro.fendebex.R;

/**
 * Lists the products of the collection given in "ProductListActivity.EXTRA_COLLECTION_ID", or of
 * the whole store without it. The products come from the store server.
 */
public class ProductListActivity extends SampleListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.CHOOSE_PRODUCT);
    }
}
