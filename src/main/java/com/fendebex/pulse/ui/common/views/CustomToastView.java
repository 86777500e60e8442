/*
 * A toast-like message window. The constructor inflates a text layout, colors the text white and
 * gives it a rounded background filled with the color passed as the third argument. show adds the
 * view to a window manager and schedules hide after the given number of milliseconds. hide removes
 * the view, calls the dismiss listener and drops any pending hide, so calling hide early cancels
 * the timer.
 */
package com.fendebex.pulse.ui.common.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obroro.fendebex.R;

public class CustomToastView {
    OnDismissListener mListener;
    /**
     * Created on the constructing thread, so it needs that thread's Looper and runs the delayed
     * hide there.
     */
    Handler handler = new Handler();
    View view;
    Context context;


    public CustomToastView(Context context, String displayText, int drawableId){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.text_toast, (ViewGroup) null);
        TextView tvText = (TextView) view.findViewById(R.id.textView);
        tvText.setText(displayText);
        tvText.setTextColor(Color.WHITE);
        view.setClickable(false);
        this.context = context;

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(drawableId);
        shape.setShape(GradientDrawable.RECTANGLE);
        // Radius and padding are raw pixels, not dp, so they look smaller on denser screens.
        shape.setCornerRadius(30);

        view.setPadding(55, 5, 55, 5);

        view.setBackground(shape);
    }

    public void setOnDismissListener(OnDismissListener dismissListener){
        this.mListener = dismissListener;
    }

    public void show(int duration){

        WindowManager.LayoutParams
                topLevelParams =
                new WindowManager.LayoutParams();
        // With bottom gravity this places the window 20% of the container's height above the
        // bottom.
        topLevelParams.verticalMargin = .2f;
        topLevelParams.gravity = Gravity.BOTTOM;
        topLevelParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        topLevelParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Apps targeting O and later may not add toast-type windows, so an activity window is used there.
        final boolean useActivityWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context instanceof Activity;
        topLevelParams.type = useActivityWindow ? WindowManager.LayoutParams.TYPE_APPLICATION : WindowManager.LayoutParams.TYPE_TOAST;
        topLevelParams.format = PixelFormat.TRANSLUCENT;
        // The window takes no focus and doesn't hold touches outside it, so the app underneath
        // stays usable.
        topLevelParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        // All WindowManagers share one global view list, so hide can remove the view added here.
        final WindowManager windowManager = useActivityWindow
                ? ((Activity) context).getWindowManager()
                : (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, topLevelParams);

        // duration is in milliseconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        }, duration);
    }

    public void hide(){
        if(view != null){
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(view);
            if(mListener != null){
                mListener.onDismiss();
            }
        }

        // Clears the scheduled hide so it doesn't run again after a manual hide.
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnDismissListener{
        void onDismiss();
    }
}
