package com.fendebex.pulse;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obroro.fendebex.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see the README): launches the app the way Android does - App, then the
 * manifest's launcher activity, then each activity it starts - and saves a picture of every
 * screen (and dialog) it reaches under target/screens. With -Dagree=true it agrees to the privacy
 * dialog when it is shown; without it the app waits on that dialog.
 */
@Config(qualifiers = "w360dp-h720dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {

  private final File screens = new File("target/screens");
  private int pictures;

  @Test
  public void start() throws IOException {
    screens.mkdirs();
    AppHost host = new AppHost();
    Activity activity = host.launch();
    for (int screen = 0; screen < 8 && activity != null; screen++) {
      host.pass(500);
      save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
      Dialog dialog = ShadowDialog.getLatestDialog();
      if (dialog != null && dialog.isShowing()) {
        save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
        View agree = dialog.findViewById(R.id.user_privacy_ok);
        if (agree != null && Boolean.getBoolean("agree")) {
          agree.performClick();
        }
      }
      host.pass(2500);
      Intent next = host.nextStartedActivity();
      System.out.println("Screen " + (screen + 1) + ": " + activity.getClass().getName()
          + (next == null ? "" : " -> " + next.getComponent().getClassName()));
      activity = next == null ? null : host.start(next);
    }
    System.out.println(pictures + " pictures in " + screens.getAbsolutePath());
  }

  private void save(View view, String name) throws IOException {
    if (view.getWidth() == 0 || view.getHeight() == 0) {
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    File file = new File(screens, String.format("%02d-%s.png", ++pictures, name));
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
