/*
 * Shows a row of three selectable boxes, each with an accent marker and an image taken from
 * drawableIds by that box's stored value. Pressing an enabled box highlights it, dims the other
 * two and sends that box's value to the AccentSelectionListener. disable() greys all boxes and
 * shows drawableIds[4]; enable() restores the images from the stored values and highlights the
 * current selection. setDrawableIds and the listener must be set before values are set or a box is
 * pressed.
 */
package com.fendebex.pulse.ui.settings.device;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obroro.fendebex.R;

public class DeviceColorView extends LinearLayout implements View.OnTouchListener {

  /**
   * Read in init from beatColor, tickColor, SBBackgroundColor and highlightColor, in that order;
   * each falls back to 0.
   */
  private int disabledColor;
  private int selectedColor;
  private int backgroundColor;
  private int highlightColor;

  /**
   * onTouch calls this without a null check, so it must be set before the first press.
   */
  private AccentSelectionListener mListener;

  private final ImageView[] accents = new ImageView[3];
  private final RelativeLayout[] boxes = new RelativeLayout[3];
  private final ImageView[] images = new ImageView[3];
  /**
   * One value per box; each is used as an index into drawableIds.
   */
  private final int[] values = new int[3];
  /**
   * Supplied from outside; disable() reads index 4, so the array needs at least five entries.
   */
  private int[] drawableIds;
  private boolean isEnabled = true;
  /**
   * Index 0..2 of the highlighted box, starting at 0.
   */
  private int selection = 0;

  public DeviceColorView(Context context) {
    super(context);
    init(context);
  }

  public DeviceColorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public DeviceColorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /* METHODS */

  private void init(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The child views are looked up in onFinishInflate, which the framework calls when this view
    // is inflated from XML.
    inflater.inflate(R.layout.view_device_color, this);

    final TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.beatColor, R.attr.tickColor, R.attr.SBBackgroundColor, R.attr.highlightColor});
    disabledColor = a.getColor(0, 0);
    selectedColor = a.getColor(1, 0);
    backgroundColor = a.getColor(2, 0);
    highlightColor = a.getColor(3, 0);
    a.recycle();
  }

  /**
   * Keeps the values and the selection, so enable() can restore both.
   */
  public void disable() {
    for (int i = 0; i < 3; i++) {
      accents[i].setColorFilter(disabledColor);
      boxes[i].setBackgroundColor(backgroundColor);
      images[i].setImageResource(drawableIds[4]);
    }
    isEnabled = false;
  }

  public void enable() {
    for (int i = 0; i < 3; i++) {
      // Images are rebuilt from the stored values because setValue skips image updates while
      // disabled.
      images[i].setImageResource(drawableIds[values[i]]);
      if (i != selection) {
        accents[i].setColorFilter(disabledColor);
        boxes[i].setBackgroundColor(backgroundColor);
      } else {
        accents[i].setColorFilter(selectedColor);
        boxes[i].setBackgroundColor(highlightColor);
      }
    }
    isEnabled = true;
  }

  public int getSelected() {
    return selection;
  }

  public int getValue(int i) {
    return values[i];
  }

  /* HANDLERS */

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Acts only on the initial press; returning true claims that gesture.
    if (isEnabled && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      switch (v.getId()) {
        case R.id.box1:
          selection = 0;
          boxes[0].setBackgroundColor(highlightColor);
          accents[0].setColorFilter(selectedColor);
          boxes[1].setBackgroundColor(backgroundColor);
          accents[1].setColorFilter(disabledColor);
          boxes[2].setBackgroundColor(backgroundColor);
          accents[2].setColorFilter(disabledColor);
          // Reports the box's stored value, not its index; getSelected returns the index.
          mListener.onAccentSelection(values[0]);
          return true;

        case R.id.box2:
          selection = 1;
          boxes[1].setBackgroundColor(highlightColor);
          accents[1].setColorFilter(selectedColor);
          boxes[0].setBackgroundColor(backgroundColor);
          accents[0].setColorFilter(disabledColor);
          boxes[2].setBackgroundColor(backgroundColor);
          accents[2].setColorFilter(disabledColor);
          mListener.onAccentSelection(values[1]);
          return true;

        case R.id.box3:
          selection = 2;
          boxes[2].setBackgroundColor(highlightColor);
          accents[2].setColorFilter(selectedColor);
          boxes[0].setBackgroundColor(backgroundColor);
          accents[0].setColorFilter(disabledColor);
          boxes[1].setBackgroundColor(backgroundColor);
          accents[1].setColorFilter(disabledColor);
          mListener.onAccentSelection(values[2]);
          return true;
      }
    }
    return false;
  }

  public void setDrawableIds(int[] ids) {
    drawableIds = ids;
  }

  public void setOnAccentSelectionListener(AccentSelectionListener listener) {
    mListener = listener;
  }

  /**
   * While disabled, only the stored value changes, and the image catches up in enable().
   */
  public void setValue(int i, int v) {
    values[i] = v;
    if (isEnabled) {
      images[i].setImageResource(drawableIds[v]);
    }
  }

  /**
   * Writes to whichever box is currently selected.
   */
  public void setValue(int value) {
    values[selection] = value;
    if (isEnabled) {
      images[selection].setImageResource(drawableIds[value]);
    }
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    accents[0] = (ImageView) findViewById(R.id.accent1);
    accents[1] = (ImageView) findViewById(R.id.accent2);
    accents[2] = (ImageView) findViewById(R.id.accent3);
    boxes[0] = (RelativeLayout) findViewById(R.id.box1);
    boxes[1] = (RelativeLayout) findViewById(R.id.box2);
    boxes[2] = (RelativeLayout) findViewById(R.id.box3);
    images[0] = (ImageView) findViewById(R.id.image1);
    images[1] = (ImageView) findViewById(R.id.image2);
    images[2] = (ImageView) findViewById(R.id.image3);

    // Paints the starting selection (box 0) and sends touches on each box to onTouch.
    for (int i = 0; i < accents.length; i++) {
      if (i != selection) {
        accents[i].setColorFilter(disabledColor);
        boxes[i].setBackgroundColor(backgroundColor);
      } else {
        accents[i].setColorFilter(selectedColor);
        boxes[i].setBackgroundColor(highlightColor);
      }
      boxes[i].setOnTouchListener(this);
    }
  }

  /* INTERFACES */

  public interface AccentSelectionListener {
    void onAccentSelection(int value);
  }
}
