/*
 * A compound view that inflates a DatePicker and translates between a Date and the picker's year,
 * month and day. setDate and getDate convert through Calendar in the default time zone. Every date
 * change in the picker is passed to one OnBirthdayChangeListener as a Date.
 */
package com.fendebex.pulse.ui.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.RelativeLayout;

import com.obroro.fendebex.R;

import java.util.Calendar;
import java.util.Date;

public class UserBirthdayView extends RelativeLayout {

    /**
     * Called with no null check when the date changes, so it has to be set before the picker can
     * report a change.
     */
    OnBirthdayChangeListener mListener;
    DatePicker picker;
    Date mDate;

    public void setOnBirthdayChangeListener(OnBirthdayChangeListener listener) {
        this.mListener = listener;
    }

    public UserBirthdayView(Context context) {
        this(context, null);
    }

    public void setDate(Date date) {
        this.mDate = date;
        Calendar cal = Calendar.getInstance();
        cal.setTime(mDate);
        // Calendar.MONTH is zero-based, as DatePicker's month is, so it is passed through
        // unchanged. January is 0 in both.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);

        picker.updateDate(year, month, day);
    }

    public UserBirthdayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dialog_date_picker, this, true);

        picker = (DatePicker)findViewById(R.id.datePicker);


        if (mDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mDate);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int year = cal.get(Calendar.YEAR);

            picker.updateDate(year, month, day);
        }

        picker.setOnDateChangedListener(new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                Date currentDate = new Date();

                Calendar cal = Calendar.getInstance();
                // The Calendar starts at the current time and only its year, month and day are
                // replaced. The resulting Date therefore carries the time of day at which the
                // change happened.
                cal.set(year, monthOfYear, dayOfMonth);
                Date newDate = cal.getTime();

                mListener.onBirthdayChanged(newDate);
            }
        });

    }

    public Date getDate() {
        Date currentDate = new Date();

        Calendar cal = Calendar.getInstance();
        // Reads the picker's current fields whether or not the user has changed them, and it keeps
        // the current time of day, as onDateChanged does.
        cal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        Date newDate = cal.getTime();
        return newDate;
    }


    public interface OnBirthdayChangeListener {
        void onBirthdayChanged(Date date);
    }

}
