/*
 * Shows an accent list as text in an accent typeface, each value followed by two spaces; for [1,
 * 0, 2] the text is "1  0  2  ".
 */
package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.fendebex.pulse.utilities.FontUtils;

import java.util.ArrayList;

public class AccentsTextView extends AppCompatTextView{

    private ArrayList<Integer> accents = new ArrayList<>();

    public AccentsTextView(Context context) {
        super(context);
        init(context);
    }

    public AccentsTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context);
    }

    public AccentsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        setTypeface(FontUtils.INSTANCE.getAccentTypeface(context));
    }

    public void setAccents(ArrayList<Integer> accents){

        // Keeps the caller's list itself, so setNumerator and changeAccentOnBeat later change that
        // same list.
        this.accents = accents;
        displayAccents();
    }


    public void setNumerator(int value){

        int count = accents.size();

        // Growing pads with 0s and shrinking drops from the end: [1, 0] with value 4 becomes [1,
        // 0, 0, 0].
        if(value > count){
            for(int i = count; i < value; i++){
                accents.add(0);
            }
        }else if(value < count){
            for(int i = count - 1; i >= value; i--){
                accents.remove(i);
            }
        }

        displayAccents();

    }

    public void changeAccentOnBeat(int beat, int value){


        // beat must be within the list, otherwise set throws IndexOutOfBoundsException.
        accents.set(beat, value);
        displayAccents();
    }

    private void displayAccents(){
        StringBuffer builder = new StringBuffer();
        for(int i = 0; i < accents.size(); i++){
            builder.append(accents.get(i));
            builder.append("  ");
        }
        setText(builder);
    }


}
