/*
 * Records a shared-preferences flag that another activity was opened, then uses an optional intent
 * extra as the action bar title when both exist.
 */
package com.fendebex.pulse.ui.zendesk;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obroro.ss.commons.util.SharedPreferencesUtils;

public class MyContactZendeskActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SharedPreferencesUtils.setBoolean(this, "another_activity_opened", true);
    String title = getIntent().getStringExtra("com.fendebex.pulse.title");
    if (title != null && getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
    }
  }

}
