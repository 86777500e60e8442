package com.fendebex.pulse.ui.shopify.activity.base;

import android.os.Bundle;
import android.widget.ListView;

/**
 * Shop screen showing one list. isFetching is true while its data is being loaded.
 */
public abstract class SampleListActivity extends SampleActivity {

    protected ListView listView;

    protected boolean isFetching;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = new ListView(this);
        setContentView(listView);
    }
}
