/*
 * Image view for one beat that shows one of four backgrounds (three accent levels and a rest),
 * chosen by accentType, and steps through them on each tap. init loads the drawables and theme
 * colors and must run before setAccentType, tick or reset, which rely on them; only the
 * four-argument constructor calls it. A tap advances the type, wrapping from 3 to 0, and reports
 * mId and the new type to one listener. tick tints the background with a given color, and reset
 * restores the theme's beat color.
 */
package com.fendebex.pulse.ui.metronome.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.obroro.fendebex.R;

public class AccentView extends AppCompatImageView implements View.OnClickListener {

  /**
   * Beat index reported to the listener and returned by getId in place of a resource id.
   */
  public int mId = 0;
  /**
   * Index into accentDrawables, 0 to 3, where 3 is the rest drawable.
   */
  public int accentType = 0;

  private int beatColor;
  private int tickColor;

  private Drawable[] accentDrawables = new Drawable[4];

  public interface OnBeatChangedListener {
    void onBeatChanged(int id, int accent);
  }

  public AccentView(Context context, AttributeSet attr, int id) {
    super(context, attr, id);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }

  private OnBeatChangedListener mListener;

  public void setOnBeatChangedListener(OnBeatChangedListener listener) {
    mListener = listener;
  }

  /**
   * Example: type 1 becomes 2, and 3 becomes 0; the listener gets the value after wrapping.
   */
  public void onClick(View v) {
    setAccentType(accentType + 1);
    if (mListener != null) {
      mListener.onBeatChanged(mId, accentType);
    }
  }

  public AccentView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  public AccentView(Context context) {
    super(context);
  }

  public AccentView(Context context, int id, int accent, int initialized) {
    super(context);
    mId = id;
    accentType = accent;

    init(id, accent, initialized);
  }

  /**
   * Init this view
   *
   * @param id         Identifier
   * @param accent     Beat Type
   * @param initialize Initialized = 1, rest = 0
   */
  public void init(int id, int accent, int initialize) {
    mId = id;
    accentType = accent;
    // Reads the theme attributes beatColor and tickColor, falling back to black when unset; the
    // TypedArray is recycled once both are read.
    TypedArray attributes = getContext().obtainStyledAttributes(new int[]{
        R.attr.beatColor,
        R.attr.tickColor
    });

    accentDrawables[0] = getDrawable(R.drawable.ic_accent_0);
    accentDrawables[1] = getDrawable(R.drawable.ic_accent_1);
    accentDrawables[2] = getDrawable(R.drawable.ic_accent_2);
    accentDrawables[3] = getDrawable(R.drawable.ic_rest);

    beatColor = attributes.getColor(0, Color.BLACK);
    tickColor = attributes.getColor(1, Color.BLACK);
    attributes.recycle();

    // With initialize 0 the view starts as a rest even though accentType still holds accent;
    // otherwise accent must be 0 to 3.
    if (initialize != 0) {
      setBackground(accentDrawables[accent]);
    } else {
      setBackground(accentDrawables[3]);
    }

    getBackground().setColorFilter(tickColor, PorterDuff.Mode.SRC_ATOP);
    getBackground().setColorFilter(null);

    // The second filter replaces the first, so each drawable starts tinted with beatColor, the
    // same tint reset() restores.
    for (Drawable accentDrawable : accentDrawables) {
      accentDrawable.setColorFilter(tickColor, PorterDuff.Mode.SRC_ATOP);
      accentDrawable.setColorFilter(beatColor, PorterDuff.Mode.SRC_ATOP);
    }

    // The view listens to its own clicks, so a tap runs onClick above.
    setOnClickListener(this);
  }

  /**
   * Apply Color Filter to this Drawable
   *
   * @param color Given Color
   */
  public void tick(int color) {
    getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
  }

  /**
   * Reset Colorfilter
   */
  public void reset() {
    getBackground().setColorFilter(beatColor, PorterDuff.Mode.SRC_ATOP);
  }

  /**
   * Returns ID
   *
   * @return ID
   */
  public int getId() {
    return mId;
  }

  /**
   * Returns Accent Type
   *
   * @return Accent Type
   */
  public int getAccentType() {
    return accentType;
  }

  /**
   * Drawable retrieval through ContextCompat
   *
   * @param id Drawable resource ID
   * @return Drawable
   */
  public final Drawable getDrawable(int id) {
    return ContextCompat.getDrawable(getContext(), id);
  }

  /**
   * Set accent type of this View
   *
   * @param accentType New accent type, wraps to 0 past the last one
   */
  public void setAccentType(int accentType) {
    // Values of 4 or more become 0, giving the cycle 0, 1, 2, rest, 0.
    if (accentType >= accentDrawables.length) accentType = 0;
    this.accentType = accentType;
    setBackground(accentDrawables[accentType]);
  }
}
