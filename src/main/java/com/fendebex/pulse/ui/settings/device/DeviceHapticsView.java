/*
 * Works like the colour selector, with three boxes whose images come from drawableIds by stored
 * value, but here the images are also tinted in the accent colours. Disabling only tints them grey
 * rather than swapping the drawable. Each box is identified by a string tag set in
 * onFinishInflate. getValues and setValues exchange the three values as a list, and setValues also
 * reports the selected box's value to the listener. While enabled, every touch event reports a
 * value and none is consumed.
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

import java.util.ArrayList;

public class DeviceHapticsView extends LinearLayout implements View.OnTouchListener {

  private int disabledColor;
  private int selectedColor;
  private int backgroundColor;
  private int highlightColor;

  private AccentSelectionListener mListener;

  private final ImageView[] accents = new ImageView[3];
  private final RelativeLayout[] boxes = new RelativeLayout[3];
  private final ImageView[] images = new ImageView[3];
  private final int[] values = new int[3];
  private int[] drawableIds;
  /**
   * Only onTouch checks this; setValue and setValues update the images even while disabled.
   */
  private boolean isEnabled = true;
  private int selection = 0;

  public DeviceHapticsView(Context context) {
    super(context);
    init(context);
  }

  public DeviceHapticsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public DeviceHapticsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  private void init(Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_device_color, this);

    final TypedArray a = getContext().obtainStyledAttributes(new int[]{R.attr.beatColor, R.attr.tickColor, R.attr.SBBackgroundColor, R.attr.highlightColor});
    disabledColor = a.getColor(0, 0);
    selectedColor = a.getColor(1, 0);
    backgroundColor = a.getColor(2, 0);
    highlightColor = a.getColor(3, 0);
    a.recycle();
  }

  public void disable() {
    for (int i = 0; i < 3; i++) {
      // Keeps the current images and only tints them grey.
      images[i].setColorFilter(disabledColor);
      accents[i].setColorFilter(disabledColor);
      boxes[i].setBackgroundColor(backgroundColor);
    }
    isEnabled = false;
  }

  public void enable() {
    for (int i = 0; i < 3; i++) {
      images[i].setImageResource(drawableIds[values[i]]);
      if (i != selection) {
        accents[i].setColorFilter(disabledColor);
        boxes[i].setBackgroundColor(backgroundColor);
        images[i].setColorFilter(disabledColor);
      } else {
        accents[i].setColorFilter(selectedColor);
        boxes[i].setBackgroundColor(highlightColor);
        images[i].setColorFilter(selectedColor);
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

  /**
   * Builds a new list in box order, so changing it does not affect the view.
   */
  public ArrayList<Integer> getValues(){
    ArrayList<Integer> values = new ArrayList<>();
    for (int value : this.values) {
      values.add(value);
    }
    return values;
  }

  /**
   * Expects at most three entries, and a shorter list leaves the later boxes as they are. It ends
   * by calling the listener, so the listener must already be set.
   */
  public void setValues(ArrayList<Integer> values) {
    for (int i = 0; i < values.size(); i++) {
      this.values[i] = values.get(i);
      images[i].setImageResource(drawableIds[this.values[i]]);
    }
    mListener.onAccentSelection(this.values[selection]);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Runs for every motion event on a box, not only the press, and always returns false so the
    // box's own touch handling still runs.
    if (!isEnabled) return false;
    // Keeps the previous selection so that only two boxes are repainted.
    int s = selection;
    // Each box carries its index as a string tag
    selection = Integer.valueOf((String) v.getTag());
    // Touching the already-selected box skips repainting but still reports its value.
    if (s != selection) {
      boxes[selection].setBackgroundColor(highlightColor);
      boxes[s].setBackgroundColor(backgroundColor);

      accents[selection].setColorFilter(selectedColor);
      accents[s].setColorFilter(disabledColor);

      images[selection].setColorFilter(selectedColor);
      images[s].setColorFilter(disabledColor);
    }
    mListener.onAccentSelection(values[selection]);
    return false;
  }

  public void setDrawableIds(int[] ids) {
    drawableIds = ids;
  }

  public void setOnAccentSelectionListener(AccentSelectionListener listener) {
    mListener = listener;
  }

  /**
   * No isEnabled check here, unlike in the colour selector.
   */
  public void setValue(int i, int v) {
    values[i] = v;
    images[i].setImageResource(drawableIds[v]);
  }

  public void setValue(int value) {
    values[selection] = value;
    images[selection].setImageResource(drawableIds[value]);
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

    for (int i = 0; i < accents.length; i++) {
      if (i != selection) {
        accents[i].setColorFilter(disabledColor);
        boxes[i].setBackgroundColor(backgroundColor);
        images[i].setColorFilter(disabledColor);
      } else {
        accents[i].setColorFilter(selectedColor);
        boxes[i].setBackgroundColor(highlightColor);
        images[i].setColorFilter(selectedColor);
      }
      // The tag "0".."2" is read back in onTouch to find the box index.
      boxes[i].setTag(String.valueOf(i));
      boxes[i].setOnTouchListener(this);
    }
  }

  public interface AccentSelectionListener {
    void onAccentSelection(int value);
  }
}
