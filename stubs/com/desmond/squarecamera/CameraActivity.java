// Stand-in for SquareCamera's CameraActivity (com.desmond.squarecamera), which no registry serves. A camera
// is a device and is not rebuilt: the activity takes no picture and returns RESULT_CANCELED at once.
package com.desmond.squarecamera;

import android.app.Activity;
import android.os.Bundle;

public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
