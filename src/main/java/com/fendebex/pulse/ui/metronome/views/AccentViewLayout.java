/*
 * Lays out up to 16 AccentView beats in one row, creating all 16 hidden up front and showing the
 * first visibleChildren of them. init(count, accent) or setNumerator decides how many are visible.
 * onMeasure caps each beat's width at the row height, and onLayout spreads the beats edge to edge
 * when there are four or more, or centers them when there are fewer. tick tints one beat and posts
 * a delayed message to ResetHandler, which restores its color. Taps on a beat reach onBeatChanged
 * and pass on to one OnAccentChangeListener.
 */
package com.fendebex.pulse.ui.metronome.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.obroro.fendebex.R;

import java.lang.ref.WeakReference;

public class AccentViewLayout extends ViewGroup
    implements AccentView.OnBeatChangedListener {
  /**
   * Number of leading children shown; 0 until init(count, accent) or setNumerator sets it, and
   * children from this index on are GONE.
   */
  private int visibleChildren;
  private int beatWidth;
  private int beatHeight;
  private int margin;
  private int actualWidth;



  private OnAccentChangeListener mListener;

  public interface OnAccentChangeListener {
    /**
     * Callback for accent changes
     *
     * @param id     View identifier
     * @param accent New accent type
     */
    void onAccentChanged(int id, int accent);
  }

  public void setOnAccentChangeListener(OnAccentChangeListener listener) {
    mListener = listener;
  }

  public AccentViewLayout(Context context, AttributeSet attr, int id) {
    super(context, attr, id);

    init();
  }

  public AccentViewLayout(Context context, AttributeSet attr) {
    super(context, attr);

    init();
  }

  public AccentViewLayout(Context context) {
    super(context);

    init();
  }

  /**
   * Init AccentLayout View
   */
  public void init() {
    if (mHandler == null) {
      mHandler = new ResetHandler(this);
    }

    // All 16 beats exist from the start with accent 0 and hidden, so later calls only switch
    // visibility; a numerator above 16 has no child to show.
    for (int i = 0; i < 16; i++) {
      AccentView accentView = new AccentView(getContext(), i, 0, 1);
      accentView.setVisibility(GONE);
      accentView.setOnBeatChangedListener(this);
      addView(accentView, i);
    }
  }

  /**
   * @param count  Initial View count
   * @param accent Initial accent array
   */
  public void init(int count, int[] accent) {
    // accent may hold at most 16 entries, one per child; beats at or past count are reset to 0 and
    // hidden whatever their entry holds.
    for (int i = 0; i < accent.length; i++) {
      AccentView accentView = (AccentView) getChildAt(i);

      visibleChildren = count;
      if (i < count) {
        accentView.setAccentType(accent[i]);
        accentView.setVisibility(VISIBLE);
      } else {
        accentView.setAccentType(0);
        accentView.setVisibility(GONE);
      }
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
    int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
    int availableWidth = parentWidth - getPaddingLeft() - getPaddingRight();
    int availableHeight = parentHeight - getPaddingTop() - getPaddingBottom();
    float ratio = 0.5f;

    // Width per beat if gaps are half a beat: n beats plus n-1 half gaps. Example: 1000 px and 4
    // beats give 1000 / 5.5 = 181.
    beatWidth = (int) (availableWidth / (visibleChildren+(visibleChildren-1)*ratio));
    beatHeight = availableHeight;

    int defAccentSize =
        (int) getContext().getResources().getDimension(R.dimen.accent_size);

    // Beats are capped at the row height. With a 100 px row the width becomes 100, and since 7 ×
    // 100 = 700 fits in 1000, gaps grow to a full beat: margin 100, actualWidth 700.
    if (beatWidth > beatHeight) {
      beatWidth = beatHeight;
      if ((visibleChildren + (visibleChildren - 1)) * beatWidth < availableWidth) ratio = 1f;
    }
    margin = (int) (beatWidth * ratio);
    actualWidth = visibleChildren * beatWidth + (visibleChildren - 1) * margin;

    widthMeasureSpec = MeasureSpec.makeMeasureSpec(beatWidth, MeasureSpec.EXACTLY);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(beatHeight, MeasureSpec.EXACTLY);

    // Only visible children are measured, each at the exact beat size.
    for (int i = 0; i < visibleChildren; i++) {
      final View child = getChildAt(i);
      child.measure(widthMeasureSpec, heightMeasureSpec);
    }
    widthMeasureSpec = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
    heightMeasureSpec = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onLayout(boolean changed, int l, int t, int r, int b) {
    int right = r - l;
    int top = getPaddingTop();

    // Four or more beats: the first sits at the left edge, the last at the right, and the rest are
    // spaced evenly between. Example: width 1000, beat 100 and 4 beats give space 200 and lefts 0,
    // 300, 600, 900.
    if (visibleChildren >= 4) {
      getChildAt(0).layout(0, top, beatWidth, top + beatHeight);
      int space = (right - (beatWidth * visibleChildren)) / (visibleChildren - 1);
      for (int i = 1; i < visibleChildren - 1; i++) {
        int left = (beatWidth + space) * i;
        getChildAt(i).layout(left, top, left + beatWidth, top + beatHeight);

        AccentView accentView = (AccentView) getChildAt(i);
        accentView.reset();
      }

      getChildAt(visibleChildren - 1).layout(right - beatWidth, top, right, top + beatHeight);
    } else {
      // Fewer beats are centered using actualWidth from onMeasure. Example: 3 beats of 100 with
      // margin 100 give actualWidth 500 and lefts 250, 450, 650 in a 1000 px row.
      int left = (int) ((right - actualWidth) / 2.0f);

      for (int i = 0; i < visibleChildren; i++) {
        int start = left + (beatWidth + margin) * i;
        getChildAt(i).layout(start, top, start + beatWidth, top + beatHeight);

        AccentView accentView = (AccentView) getChildAt(i);
        accentView.reset();
      }
    }
  }

  /**
   * Tick given View
   *
   * @param i     Identifier
   * @param ms    Color reset delay
   * @param color Tick color
   */
  public void tick(int i, int ms, int color) {
    // An index with no child is skipped and no reset is posted.
    AccentView accentView = (AccentView) getChildAt(i);
    if (accentView != null) {
      accentView.tick(color);

      // arg1 carries the index so the handler resets that same beat after ms milliseconds; earlier
      // messages are not removed, so each tick gets its own reset.
      Message msg = Message.obtain();
      msg.arg1 = i;
      mHandler.sendMessageDelayed(msg, ms);
    }
  }

  /**
   * Change Numerator
   *
   * @param numerator New numerator
   */
  public void setNumerator(int numerator) {
    // Growing shows the newly covered beats with the accent they already hold; shrinking hides
    // beats from the highest index down and resets their accent and tint, so 4 to 2 hides indices
    // 3 and 2.
    if (numerator > visibleChildren) {
      for (int i = visibleChildren; i < numerator; i++) {
        getChildAt(i).setVisibility(VISIBLE);
      }
    } else if (numerator < visibleChildren) {
      for (int i = visibleChildren - 1; i > numerator - 1; i--) {
        AccentView accentView = (AccentView) getChildAt(i);
        accentView.setVisibility(GONE);
        accentView.setAccentType(0);
        accentView.reset();
      }
    }

    visibleChildren = numerator;
  }

  /**
   * Updates Accent types to given array
   *
   * @param accentType New Accent Array
   */
  public void setAccents(int[] accentType) {
    init(visibleChildren, accentType);
  }

  public static class ResetHandler extends Handler {

    /**
     * Holds the layout only weakly so a pending delayed message does not keep it reachable; once
     * it has been collected, messages are ignored.
     */
    private WeakReference<AccentViewLayout> mTarget;

    ResetHandler(AccentViewLayout context) {
      mTarget = new WeakReference<AccentViewLayout>(context);
    }

    @Override
    public void handleMessage(Message msg) {
      AccentViewLayout target = mTarget.get();
      if (target == null) {
        return;
      }
      AccentView accentView = (AccentView) target.getChildAt(msg.arg1);
      accentView.reset();
    }
  }

  private Handler mHandler;

  @Override
  public void onBeatChanged(int id, int accent) {
    if (mListener != null) {
      mListener.onAccentChanged(id, accent);
    }
  }
}
