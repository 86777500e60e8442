package com.fendebex.pulse.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.fendebex.privacy.AgreementDialog;

/**
 * The privacy consent popup: the AgreementDialog, whose answer reaches a View.OnClickListener as a
 * clicked view tagged "agree" or "disagree". Declining first asks again through AgreementDialog's
 * confirmation, whose "ok" counts as agreeing.
 */
public class PrivacyPopupDialog extends AgreementDialog {

    public PrivacyPopupDialog(Context context, final View.OnClickListener listener, final Activity activity) {
        super(activity);
        setOkClick(new OnBtnClickListener() {
            @Override
            public void onOkClick() {
                listener.onClick(tagged(activity, "agree"));
            }

            @Override
            public void onUnOKClick() {
                listener.onClick(tagged(activity, "disagree"));
            }
        });
    }

    private static View tagged(Context context, String answer) {
        View view = new View(context);
        view.setTag(answer);
        return view;
    }

    public void dismiss() {
        dialogDismiss();
    }
}
