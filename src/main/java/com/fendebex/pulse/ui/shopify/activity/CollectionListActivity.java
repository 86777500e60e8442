/*
 * List screen titled for choosing a collection. On resume it shows a loading dialog once, if the
 * list has no adapter and no fetch is running, then refreshes the options menu.
 * onCollectionClicked opens the product list, adding the collection id only when it is given.
 */
package com.fendebex.pulse.ui.shopify.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.fendebex.pulse.ui.shopify.activity.base.SampleListActivity;
import com.obroro.fendebex.R;

public class CollectionListActivity extends SampleListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.CHOOSE_COLLECTION);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setting isFetching stops later resumes from showing the loading dialog again while the
        // list is still empty.
        if (listView.getAdapter() == null && !isFetching) {
            isFetching = true;
            showLoadingDialog(R.string.LOADING_DATA_FROM_STORE);
        }

        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu is shown but stays empty.
        return true;
    }

    private void onCollectionClicked(Long collectionId) {
        Intent intent = new Intent(this, ProductListActivity.class);

        if (collectionId != null) {
            intent.putExtra("ProductListActivity.EXTRA_COLLECTION_ID", collectionId);
        }
        startActivity(intent);
    }
}
