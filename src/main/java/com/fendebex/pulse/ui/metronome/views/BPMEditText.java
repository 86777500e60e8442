/*
 * Edit text that tells one KeyboardListener when the keyboard should be treated as shown or
 * hidden. Focus changes are forwarded as they are, and releasing the back key while the input
 * method is active reports false, since back can hide the keyboard while focus stays.
 */
package com.fendebex.pulse.ui.metronome.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class BPMEditText extends AppCompatEditText {
  KeyboardListener listener;

  public BPMEditText(Context context) {
    super(context);
  }

  public BPMEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public BPMEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    if (listener != null) {
      listener.onStateChanged(this, focused);
    }
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Only the ACTION_UP of back counts, so one press reports once; the event still goes to super,
    // which keeps the default back handling.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      if (listener != null) {
        listener.onStateChanged(this, false);
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }

  public void setOnKeyboardListener(KeyboardListener listener) {
    this.listener = listener;
  }

  public interface KeyboardListener {
    void onStateChanged(BPMEditText editText, boolean focused);
  }


}
