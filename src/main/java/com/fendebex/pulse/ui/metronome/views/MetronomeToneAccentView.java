/*
 * Shows a row of three selectable boxes, each holding an accent icon and a text label, and reports
 * which box the user presses. init inflates the child layout and reads four theme colors.
 * onFinishInflate then fills the box, icon and label arrays by id and paints the box at index
 * selection as highlighted. onTouch moves the highlight to the pressed box and hands that box's
 * stored value string to the listener. Tone ids are kept per accent index 0..2, apart from the
 * selection and the values.
 */
package com.fendebex.pulse.ui.metronome.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fendebex.pulse.ui.common.views.FontFitTextView;
import com.obroro.fendebex.R;

public class MetronomeToneAccentView extends LinearLayout implements View.OnTouchListener
{
  /**
   * One tone id per accent index. setToneId and getToneIdForAccent read and write these by index
   * only; nothing else in the view touches them.
   */
  private int toneId0, toneId1, toneId2;

  public interface AccentSelectionListener
  {
	  void onAccentSelection(String name);
  }

  /**
   * onTouch calls this listener without a null check, so it has to be set before the first press.
   */
  AccentSelectionListener mListener;
  public void setOnAccentSelectionListener( AccentSelectionListener listener )
  {
	  mListener = listener;
  }

  public MetronomeToneAccentView(Context context)
  {
      super(context);
      init(context);
  }

  public MetronomeToneAccentView(Context context, AttributeSet attrs)
  {
      super(context, attrs);
      init(context);
  }

  public MetronomeToneAccentView(Context context, AttributeSet attrs, int defStyle)
  {
      super(context, attrs, defStyle);
      init(context);
  }

  /**
   * Theme colors read in init. disabledColor and selectedColor tint the icons, and backgroundColor
   * and highlightColor fill the boxes.
   */
  int disabledColor;
  int selectedColor;
  int backgroundColor;
  int highlightColor;
  /**
   * Parallel arrays indexed 0..2. Slot i holds the views with ids box/accent/text numbered i+1,
   * plus the string last given to setValue for that slot.
   */
  RelativeLayout[] boxes = new RelativeLayout[3];
  ImageView[] accents = new ImageView[3];
  FontFitTextView[] labels = new FontFitTextView[3];
  String[] values = new String[3];
  /**
   * Index of the highlighted box. It starts at 0, so the first box is highlighted after inflation,
   * and only onTouch changes it.
   */
  private int selection = 0;


  public void onFinishInflate()
  {
      super.onFinishInflate();

      accents[0] = findViewById(R.id.accent1);
      accents[1] = findViewById(R.id.accent2);
      accents[2] = findViewById(R.id.accent3);

      boxes[0] = findViewById(R.id.box1);
      boxes[1] = findViewById(R.id.box2);
      boxes[2] = findViewById(R.id.box3);

      labels[0] = findViewById(R.id.text1);
      labels[1] = findViewById(androidx.emoji.R.id.text2);
      labels[2] = findViewById(R.id.text3);

      // Paints the starting state from selection and registers this view as touch listener on
      // every box. The colors are already set because init runs in each constructor.
      for( int i = 0 ; i < accents.length ; ++i )
      {
         if( i != selection )
         {
            accents[i].setColorFilter( disabledColor );
            boxes[i].setBackgroundColor(backgroundColor );
         } else
         {
            accents[i].setColorFilter( selectedColor );
            boxes[i].setBackgroundColor(highlightColor);
         }

         boxes[i].setOnTouchListener(this);
      }
  }

  public int getSelected()
  {
	    return selection;
  }
  
  /**
   * An accent outside 0..2 is ignored and no id changes.
   */
  public void setToneId( int id, int accent)
  {
	  if ( accent == 0 )
	  {
		  toneId0 = id;
	  }
	  else if ( accent == 1)
		  toneId1 = id;
	  else if ( accent == 2)
		  toneId2 = id;
	  
  }
  
  public int getToneIdForAccent( int accent)
  {
	  if ( accent == 0 )
		  return toneId0;
	  else if ( accent == 1)
		  return toneId1;
	  else if ( accent == 2)
		  return toneId2;
	  // Any accent outside 0..2 yields 0.
	  return 0;  
  }

  private void init(Context context)
  {
      LayoutInflater inflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      inflater.inflate(R.layout.view_accent_tone, this);

      // Resolves the attributes from the current theme. The index passed to getColor is the
      // position in this array, and a missing attribute gives color 0.
      TypedArray ta = getContext().obtainStyledAttributes( new int[] {R.attr.beatColor, R.attr.tickColor, R.attr.SBBackgroundColor, R.attr.highlightColor} );

      disabledColor = ta.getColor(0, 0);
      selectedColor = ta.getColor(1, 0);
      backgroundColor = ta.getColor(2, 0);
      highlightColor = ta.getColor(3, 0);

      ta.recycle();
  }

  public void setDrawableIds(int[] ids)
  {

  }

  public void setSelection(int i)
  {

  }

  /**
   * index must be 0..2. The string is kept for the listener callback and is also shown in that
   * box's label.
   */
  public void setValue( int index, String value)
  {
     values[index] = value;
     labels[index].setText(value);
  }

  /**
   * Writes to whichever box is selected now; for example, after a press on the second box it
   * updates slot 1.
   */
  public void setValue( String _value )
  {
     values[selection] = _value;
     labels[selection].setText(_value);
  }

  /**
   * Returns null for a slot that setValue never filled.
   */
  public String getValue(int index)
  {
      return values[index];
  }

  @Override
  public boolean onTouch(View view, MotionEvent event)
  {
      // Acts only on ACTION_DOWN, so the selection changes on press rather than release, and other
      // actions fall through to false.
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
          switch(view.getId())
          {
              case R.id.box1:
                  selection = 0;
                  boxes[0].setBackgroundColor(highlightColor);
                  accents[0].setColorFilter(selectedColor);
                  boxes[1].setBackgroundColor(backgroundColor);
                  accents[1].setColorFilter(disabledColor);
                  boxes[2].setBackgroundColor(backgroundColor);
                  accents[2].setColorFilter(disabledColor);
	              // Passes the stored string for this box, which is null if setValue was never
	              // called for index 0.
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

      // Returns false for events this view does not handle, so they are not consumed.
      return false;
  }
}
