/*
 * Lays out a metronome screen of thirteen children around a wheel, sizing them from the available
 * space and from intrinsic drawable sizes. Children are fetched with getChildAt(childrenIdx
 * ordinal), so their order in XML must match the enum. onFinishInflate records reference drawable
 * sizes and onMeasure reads them. From those, onMeasure picks the wheel size, scales the arrows,
 * text sizes and tempo icon, and stores the fake bpm value size. onLayout then places every child
 * relative to the wheel's measured width and the play button's measured size. onMeasure must
 * therefore run before onLayout, since the fake bpm size and the measured sizes come from it.
 */
package com.fendebex.pulse.ui.metronome.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendebex.pulse.utilities.MeasureUtils;
import com.obroro.fendebex.R;

public class MetronomeWheelAndButtonsViewGroup extends ViewGroup
{
  /**
   * Paddings come from dimension resources already in pixels. wheelTopMarginOffset is 35 dp
   * converted with scaledDensity.
   */
  private float horizontalPadding;
  private float bottomPadding;
  private int wheelTopMarginOffset;

  /**
   * Each constant's ordinal is the child index it names, so reordering constants or children
   * breaks every lookup.
   */
  private enum childrenIdx
  {
    playButton,
    tapButton,
    wheelView,
    leftArrowView,
    rightArrowView,
    bpmView,
    previousButton,
    nextButton,
    valueView,
    prescalerView,
    topView,
    tempBPMView,
    keepTappingView
  }

  // Variables for padding calculation
  private float wheelRatio;
  /**
   * Intrinsic sizes captured in onFinishInflate and used by onMeasure as the unscaled reference.
   */
  private int arrowOriginalWidth;
  private int arrowOriginalHeight;
  private int backOriginalWidth;
  private float scaledDensity;

  private int tempOriginalWidth;
  private int tempOriginalHeight;
  /**
   * fakeBpmValueWidth is set in onMeasure and read in onLayout to place the tempo icon.
   * fakeBpmValueHeight is the exact height given to the value and keep-tapping views.
   */
  private int fakeBpmValueWidth;
  private int fakeBpmValueHeight;

  public MetronomeWheelAndButtonsViewGroup(Context context)
  {
    super(context);
    init(context, null);
  }

  public MetronomeWheelAndButtonsViewGroup(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context, attrs);
  }

  public MetronomeWheelAndButtonsViewGroup(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs)
  {
    horizontalPadding = context.getResources().getDimension(R.dimen.metronome_horizontal_padding);
    bottomPadding = context.getResources().getDimension(R.dimen.metronome_bottom_padding);
    scaledDensity = getResources().getDisplayMetrics().scaledDensity;
    wheelTopMarginOffset = MeasureUtils.dpToPixels(scaledDensity,35);
  }


  public void onFinishInflate()
  {
    super.onFinishInflate();

    // Intrinsic drawable sizes are the reference for the measurement
    Drawable wheelOnGroundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_wheel_back_light);
    Drawable wheelDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_wheel_turning_light);
    // The right arrow and tempo children are cast to ImageView and need a drawable set by
    // inflation time.
    Drawable rightDrawableForAccuracy = ((ImageView)getChildAt(childrenIdx.rightArrowView.ordinal())).getDrawable();
    Drawable tempDrawableForAccuracy = ((ImageView)getChildAt(childrenIdx.tempBPMView.ordinal())).getDrawable();


    // Ratio of the inner turning wheel to the outer back image; for example, 300 px wide over 400
    // px gives 0.75.
    wheelRatio = (float)wheelDrawable.getIntrinsicWidth()/wheelOnGroundDrawable.getIntrinsicWidth();
    arrowOriginalWidth = rightDrawableForAccuracy.getIntrinsicWidth();
    arrowOriginalHeight = rightDrawableForAccuracy.getIntrinsicHeight();
    backOriginalWidth = wheelOnGroundDrawable.getIntrinsicWidth();

    tempOriginalWidth = tempDrawableForAccuracy.getIntrinsicWidth();
    tempOriginalHeight = tempDrawableForAccuracy.getIntrinsicHeight();
  }

  @Override
  public void onLayout(boolean changed, int lLeft, int lTop, int lRight, int lBottom)
  {
    int height = lBottom - lTop;
    int width = lRight - lLeft;

    // Play button measure at bottom left corner of parent
    View playButton = getChildAt(childrenIdx.playButton.ordinal());
    int startHorizontalPos = (int)horizontalPadding;
    int playBtnMeasuredWidth = playButton.getMeasuredWidth();
    int playBtnMeasuredHeight = playButton.getMeasuredHeight();

    // The bottom edge sits bottomPadding above the bottom of this view.
    int startVerticalPos = height - playBtnMeasuredHeight - (int)bottomPadding;

    playButton.layout(startHorizontalPos, startVerticalPos ,
            startHorizontalPos + playBtnMeasuredWidth, startVerticalPos + playBtnMeasuredHeight);

    // Tap button measure at bottom right corner of parent
    View tapButton = getChildAt(childrenIdx.tapButton.ordinal());
    // The tap button mirrors the play button on the right and reuses its measured size.
    startHorizontalPos = width - (int)horizontalPadding - playBtnMeasuredWidth;
    startVerticalPos = height - playBtnMeasuredHeight - (int)bottomPadding;


    tapButton.layout(startHorizontalPos, startVerticalPos,
            startHorizontalPos + playBtnMeasuredWidth, startVerticalPos + playBtnMeasuredHeight);

    // 35 is the magic number to make wheel fit nicely below bpm value text
    View wheelView = getChildAt(childrenIdx.wheelView.ordinal());
    int wheelWidth = wheelView.getMeasuredWidth();

    // The wheel is a square whose bottom lies wheelTopMarginOffset below height minus half a
    // button. With height 1000, offset 92, wheel 400 and button 120, the top is 1000+92-400-60=632
    // and the bottom is 1032.
    startVerticalPos = height + wheelTopMarginOffset - wheelWidth - playBtnMeasuredHeight/2;
    int endVerticalPos = height + wheelTopMarginOffset - playBtnMeasuredHeight/2;
    int startHorizontalPos1 = (width - wheelWidth)/2;
    int endHorizontalPos1 = (width + wheelWidth)/2;

    wheelView.layout(startHorizontalPos1, startVerticalPos, endHorizontalPos1, endVerticalPos);

    // Top of the wheel, previous and next buttons are centered on it
    int startVerticalPos1 = startVerticalPos;

    // Empty spaces in circular wheel layout
    int wheelImageEmptyVerticalSpace = (wheelWidth - (int)(wheelWidth*wheelRatio))/2;

    // Left arrow
    // Multiply with certain ratio to make it higher
    View leftArrow = getChildAt(childrenIdx.leftArrowView.ordinal());
    int measuredArrowWidth = leftArrow.getMeasuredWidth();
    int measuredArrowHeigth = leftArrow.getMeasuredHeight();

    // The left arrow is inset by that gap plus a third of its own width and raised by 30% of its
    // height above the inner wheel top.
    startHorizontalPos = startHorizontalPos1 + wheelImageEmptyVerticalSpace + measuredArrowWidth/3;
    startVerticalPos = (int)(startVerticalPos + 0 + wheelImageEmptyVerticalSpace - measuredArrowHeigth * 0.3f);
    int right = startHorizontalPos + measuredArrowWidth;
    int bottom = startVerticalPos + measuredArrowHeigth;
    leftArrow.layout(startHorizontalPos, startVerticalPos, right, bottom);

    //Right arrow
    // Reuse same variable startVerticalPos startHorizontalPos
    startHorizontalPos = endHorizontalPos1 - wheelImageEmptyVerticalSpace - measuredArrowWidth - measuredArrowWidth/3;

    View rightArrow = getChildAt(childrenIdx.rightArrowView.ordinal());
    rightArrow.layout(startHorizontalPos, startVerticalPos, startHorizontalPos + measuredArrowWidth, bottom);

    // Center value text
    View centerValueTextView = getChildAt(childrenIdx.bpmView.ordinal());
    int measuredHeight = centerValueTextView.getMeasuredHeight();
    // The bpm view spans horizontally from the left arrow's right edge to the right arrow's left
    // edge and is centered vertically on the arrows' top edge.
    int centerValueStartVerticalPos = startVerticalPos-measuredHeight/2;

    centerValueTextView.layout(right, centerValueStartVerticalPos, startHorizontalPos, centerValueStartVerticalPos+measuredHeight);

    // Previous button
    startVerticalPos = startVerticalPos1 - playBtnMeasuredHeight/2;
    endVerticalPos = startVerticalPos1 + playBtnMeasuredHeight/2;
    startHorizontalPos = (int)horizontalPadding;
    int endHorizontalPos = startHorizontalPos + playBtnMeasuredWidth;

    View previousButton = getChildAt(childrenIdx.previousButton.ordinal());
    previousButton.layout(startHorizontalPos, startVerticalPos, endHorizontalPos, endVerticalPos);

    // Next button
    startHorizontalPos = width - (int)horizontalPadding - playBtnMeasuredWidth;
    endHorizontalPos = startHorizontalPos + playBtnMeasuredWidth;

    View nextButton = getChildAt(childrenIdx.nextButton.ordinal());
    nextButton.layout(startHorizontalPos, startVerticalPos, endHorizontalPos, endVerticalPos);

    // Value text view
    View valueTextView = getChildAt(childrenIdx.valueView.ordinal());
    int valueTextViewHeight = valueTextView.getMeasuredHeight();

    // The value view sits directly above the bpm view, centered horizontally on its measured
    // width.
    startVerticalPos = centerValueStartVerticalPos - valueTextViewHeight;

    int centerHorizontalPos = width/2;
    int valueWidth = valueTextView.getMeasuredWidth()/2;
    startHorizontalPos = centerHorizontalPos - valueWidth;
    endHorizontalPos = centerHorizontalPos + valueWidth;
    endVerticalPos = startVerticalPos + valueTextViewHeight;

    valueTextView.layout(startHorizontalPos, startVerticalPos, endHorizontalPos, endVerticalPos);

    ((TextView)valueTextView).setGravity(Gravity.CENTER);
    valueTextView.setTextAlignment(TEXT_ALIGNMENT_CENTER);

    // Prescale value
    int prescalerMargin = 6; // Margin between value view and prescale

    View prescalerView = getChildAt(childrenIdx.prescalerView.ordinal());
    // The prescaler sits 6 px to the right of the value view, sized with the bpm view's measured
    // width and height.
    startHorizontalPos = endHorizontalPos + prescalerMargin;

    prescalerView.layout(startHorizontalPos, startVerticalPos, startHorizontalPos + centerValueTextView.getMeasuredWidth(), startVerticalPos + measuredHeight);

    // Top view
    View topView = getChildAt(childrenIdx.topView.ordinal());
    // The top view fills the full width from the top down to the value view's top edge.
    topView.layout(0, 0, width, startVerticalPos);

    // Tempo view
    View tempBPMView = getChildAt(childrenIdx.tempBPMView.ordinal());

    // The tempo icon's right edge lies half the fake bpm width left of center, and its bottom
    // lines up with the value view's bottom.
    int tempStartHorizontalPos = centerHorizontalPos - fakeBpmValueWidth/2 - tempBPMView.getMeasuredWidth();
    int tempStartVerticalPos = endVerticalPos - tempBPMView.getMeasuredHeight();

    tempBPMView.layout(tempStartHorizontalPos, tempStartVerticalPos, tempStartHorizontalPos + tempBPMView.getMeasuredWidth(),
            tempStartVerticalPos + tempBPMView.getMeasuredHeight());

    // Keep tapping button
    View keepTappingView = getChildAt(childrenIdx.keepTappingView.ordinal());
    int keepTappingViewHeight = keepTappingView.getMeasuredHeight();

    centerHorizontalPos = width/2;
    int keepTappingViewWidth = keepTappingView.getMeasuredWidth()/2;
    startHorizontalPos = centerHorizontalPos - keepTappingViewWidth;
    endHorizontalPos = centerHorizontalPos + keepTappingViewWidth;
    // The keep-tapping view shares the value view's top edge and is centered on its own measured
    // width.
    endVerticalPos = startVerticalPos + keepTappingViewHeight;

    keepTappingView.layout(startHorizontalPos, startVerticalPos, endHorizontalPos, endVerticalPos);
    ((TextView)keepTappingView).setGravity(Gravity.CENTER);
    keepTappingView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Size of parent
    float ratio = 0.45f;
    if((getResources().getConfiguration().screenLayout &
            Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
    {
      ratio = 0.4f;
    }

    int width = MeasureSpec.getSize(widthMeasureSpec);
    int height = MeasureSpec.getSize(heightMeasureSpec);

    int wheeLayoutWidth;

    View playButtonView = getChildAt(childrenIdx.playButton.ordinal());

    // Wheel and left and right buttons on the sides, its size should be determined to avoid
    // of overlapping with playButton and tapButton if they are at start (left button) and at the end (right button)
    // To achieve that we calculate their desired size based on desired width and desired height
    wheeLayoutWidth = width - playButtonView.getLayoutParams().width * 2 - (int)(horizontalPadding * 2);
    // Takes the smallest of three limits. For example, width 1080, button 150 and padding 40 leave
    // 700; height 1600×0.45 gives 720; a back drawable of 600 then makes the wheel 600.
    wheeLayoutWidth = Math.min(Math.min(wheeLayoutWidth, (int)(height*ratio)), backOriginalWidth);


    int wheerlLayoutHeight = (int)(wheeLayoutWidth * wheelRatio);
    // Scale from the intrinsic back image to the chosen wheel width. Arrows and the tempo icon
    // grow by the same factor.
    float arrowMeasureK = wheeLayoutWidth/(float)backOriginalWidth;
    int arrowLayoutWeight = (int)(arrowOriginalWidth*arrowMeasureK);
    int arrowLayoutHeight = (int)(arrowOriginalHeight*arrowMeasureK);
    // Room for the bpm view across the inner wheel, less two arrows and two thirds of an arrow;
    // inner 450 with arrow 60 gives 450-120-40=290.
    int centerValueTextViewWidth = (int)(wheerlLayoutHeight-arrowLayoutWeight*2-arrowLayoutWeight*2.0f/3.0f);

    // Center bpm view
    TextView centerValueTextView = (TextView)getChildAt(childrenIdx.bpmView.ordinal());
    // TextView.setTextSize(float) takes sp, so the pixel target is divided by scaledDensity first.
    centerValueTextView.setTextSize(pixelsToSp(arrowLayoutHeight/2));

    // Value view
    TextView valueView = (TextView)getChildAt(childrenIdx.valueView.ordinal());
    valueView.setTextSize( pixelsToSp(arrowLayoutHeight*0.9f));

    // Keep tapping view
    TextView keepTappingView = (TextView)getChildAt(childrenIdx.keepTappingView.ordinal());
    keepTappingView.setTextSize( pixelsToSp(arrowLayoutHeight*0.9f));

    int measuredWheelWidthSpec = MeasureSpec.makeMeasureSpec(
            wheeLayoutWidth, MeasureSpec.EXACTLY);
    int measuredArrowWidthSpec = MeasureSpec.makeMeasureSpec(
            arrowLayoutWeight, MeasureSpec.EXACTLY);
    int measuredArrowHeightSpec = MeasureSpec.makeMeasureSpec(
            arrowLayoutHeight, MeasureSpec.EXACTLY);
    int measuredCenterValueTextViewWidthSpec = MeasureSpec.makeMeasureSpec(
            centerValueTextViewWidth, MeasureSpec.EXACTLY);


    // This is the only dimension we depend on others - wrap_context
    int heightMeasureSpec1 = getChildMeasureSpec(heightMeasureSpec, 0,
            centerValueTextView.getLayoutParams().height);

    // The value view's size is derived from the arrow height: twice as wide as it is tall.
    fakeBpmValueWidth = (int)(2*arrowLayoutHeight);
    fakeBpmValueHeight = arrowLayoutHeight;

    // UNSPECIFIED mode leaves the value view free to choose its width; the number is only a hint.
    int measuredCenterValueViewWidthSpec = MeasureSpec.makeMeasureSpec(
            (int) (centerValueTextViewWidth * 1.9), MeasureSpec.UNSPECIFIED);
    int measuredCenterValueViewHeightSpec = MeasureSpec.makeMeasureSpec(
            fakeBpmValueHeight, MeasureSpec.EXACTLY);

    int measuredKeepTappingViewWidthSpec = MeasureSpec.makeMeasureSpec((int)(width * 0.9), MeasureSpec.EXACTLY);
    int measuredKeepTappingViewHeightSpec = MeasureSpec.makeMeasureSpec(fakeBpmValueHeight, MeasureSpec.EXACTLY);

    int measuredButtonsWidthSpec = MeasureSpec.makeMeasureSpec(
            playButtonView.getLayoutParams().width, MeasureSpec.EXACTLY);
    // Buttons are measured square, using the layout width for both sides.
    int measuredButtonsHeightSpec = MeasureSpec.makeMeasureSpec(
            playButtonView.getLayoutParams().width, MeasureSpec.EXACTLY);

    // Tempo view measurement
    int measuredTempoWidthSpec = MeasureSpec.makeMeasureSpec(
            (int)(tempOriginalWidth*arrowMeasureK*0.8), MeasureSpec.EXACTLY);
    int measuredTempoHeightSpec = MeasureSpec.makeMeasureSpec(
            (int)(tempOriginalHeight*arrowMeasureK*0.8), MeasureSpec.EXACTLY);

    getChildAt(childrenIdx.playButton.ordinal()).measure(measuredButtonsWidthSpec, measuredButtonsHeightSpec);
    getChildAt(childrenIdx.tapButton.ordinal()).measure(measuredButtonsWidthSpec, measuredButtonsHeightSpec);

    getChildAt(childrenIdx.wheelView.ordinal()).measure(measuredWheelWidthSpec, measuredWheelWidthSpec);
    getChildAt(childrenIdx.leftArrowView.ordinal()).measure(measuredArrowWidthSpec, measuredArrowHeightSpec);
    getChildAt(childrenIdx.rightArrowView.ordinal()).measure(measuredArrowWidthSpec, measuredArrowHeightSpec);
    getChildAt(childrenIdx.bpmView.ordinal()).measure(measuredCenterValueTextViewWidthSpec, heightMeasureSpec1);

    getChildAt(childrenIdx.previousButton.ordinal()).measure(measuredButtonsWidthSpec, measuredButtonsHeightSpec);
    getChildAt(childrenIdx.nextButton.ordinal()).measure(measuredButtonsWidthSpec, measuredButtonsHeightSpec);

    getChildAt(childrenIdx.valueView.ordinal()).measure(measuredCenterValueViewWidthSpec, measuredCenterValueViewHeightSpec);

    // The top view's height is what remains after the wheel, half a button, the value view and
    // half the bpm view. It reads their measured heights, so those children must be measured
    // before this call.
    getChildAt(childrenIdx.topView.ordinal()).measure(MeasureSpec.makeMeasureSpec(
            width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
            height - (wheerlLayoutHeight + playButtonView.getLayoutParams().width/2 + getChildAt(childrenIdx.valueView.ordinal()).getMeasuredHeight()
                    +  getChildAt(childrenIdx.bpmView.ordinal()).getMeasuredHeight()/2), MeasureSpec.EXACTLY)+wheelTopMarginOffset);

    getChildAt(childrenIdx.tempBPMView.ordinal()).measure(measuredTempoWidthSpec, measuredTempoHeightSpec);

    getChildAt(childrenIdx.keepTappingView.ordinal()).measure(measuredKeepTappingViewWidthSpec, measuredKeepTappingViewHeightSpec);

    // Takes the full spec sizes whatever their mode.
    setMeasuredDimension(width, height);
  }

  public float pixelsToSp(float px)
  {
    // Inverse of the sp-to-pixel scale, for use with setTextSize.
    return px/scaledDensity;
  }

}
