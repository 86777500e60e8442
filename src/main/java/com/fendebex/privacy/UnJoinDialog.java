/*
 * Shows a second, non-cancelable prompt as soon as it is constructed, offering to go back and
 * accept or to leave. The ok button dismisses it and calls UnJoin.onOkClick. The other button
 * dismisses it, calls UnJoin.onUnOKClick and then ends the process with System.exit(0). The
 * listener is set after construction through setOkClick, which works because taps can only arrive
 * after the constructor has returned.
 */
package com.fendebex.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obroro.fendebex.R;

public class UnJoinDialog {
    /**
     * Null until setOkClick; both handlers skip their callback when it is null, but decline still
     * exits.
     */
    private UnJoin mClickListener = null;
    private AlertDialog mDialog = null;
    public UnJoinDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        View view = LayoutInflater.from(context).inflate(R.layout.no_join_dialog, null, false);
        TextView okText = view.findViewById(R.id.user_privacy_ok);
        TextView noneText = view.findViewById(R.id.user_privacy_none);
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismiss();
                if (mClickListener != null) {
                    mClickListener.onOkClick();
                }
            }
        });

        noneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismiss();
                if (mClickListener != null) {
                    mClickListener.onUnOKClick();
                }
                // Runs whether or not a listener was set, after its callback has returned.
                System.exit(0);
            }
        });
        mDialog = builder.setView(view).create();
        // Not cancelable, so the back key cannot close this dialog without either callback running.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(lp);
        mDialog.show();
    }
    public void setOkClick(UnJoin clickListener) {
        mClickListener = clickListener;
    }

    /**
     * Dialog取消
     *
     */
    public void dialogDismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            // Nulled after dismissal, so repeated calls do nothing and this instance cannot be
            // shown again.
            mDialog = null;
        }
    }
    public interface UnJoin {
        void onOkClick();
        void onUnOKClick();
    }
}
