/*
 * Shows a non-cancelable consent dialog with tappable user-agreement and privacy-policy links and
 * a permission list, and reports the user's choice through OnBtnClickListener. The constructor's
 * init inflates the layout and wires the buttons, and show() then builds and displays the
 * AlertDialog from that view. Accepting dismisses the dialog and calls onOkClick. Declining
 * dismisses it and opens an UnJoinDialog with this object as its callback, and that dialog's
 * answers are forwarded to the same listener.
 */
package com.fendebex.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroro.fendebex.R;

public class AgreementDialog implements UnJoinDialog.UnJoin{
    private AlertDialog.Builder builder;
    private View view;
    private AlertDialog mDialog = null;
    /**
     * Null until setOkClick; every callback path checks it, so without a listener the user's
     * choice goes nowhere.
     */
    private OnBtnClickListener mClickListener = null;

    public AgreementDialog(Context context) {
        init(context,null);
    }
    public AgreementDialog(Context context, String url) {
        init(context,url);
    }

    @Override
    public void onOkClick() {
        if (mClickListener != null) {
            mClickListener.onOkClick();
        }
    }

    @Override
    public void onUnOKClick() {
        if (mClickListener != null) {
            mClickListener.onUnOKClick();
        }
    }

    private void init(final Context context ,String url) {
        builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        view = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null, false);
        LinearLayout linearLayout = view.findViewById(R.id.privacy_body);
        TextView okText = view.findViewById(R.id.user_privacy_ok);
        TextView noneText = view.findViewById(R.id.user_privacy_none);
        TextView msgText = view.findViewById(R.id.msg);
        TextView content = view.findViewById(com.qmuiteam.qmui.R.id.content);

        //隐私政策、用户协议点击事件
        SpannableString ss1 = new SpannableString("欢迎使用本产品，本产品非常重视您的隐私和个人信息。在您使用本产品前，请认真阅读");
        SpannableString ss2 = new SpannableString("《用户协议》");
        SpannableString ss3 = new SpannableString("及");
        SpannableString ss4 = new SpannableString("《隐私政策》");

        // Bounds 1 to 5 cover the four characters inside the brackets of the six-character text,
        // so the brackets stay plain and only the title is a link.
        ss2.setSpan(new ClickText(context, true), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss4.setSpan(new ClickText(context, false), 1, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(ss1);
        stringBuilder.append(ss2);
        stringBuilder.append(ss3);
        stringBuilder.append(ss4);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                dip2px(context, 400f));
        int margin = dip2px(context, 20f);
        params.setMargins(margin, margin, margin, margin);
        linearLayout.setLayoutParams(params);

        String body = "1.设备标识符（IMEI、AndroidID、IDFA、MAC、OAID、SIM卡IMSI、WIFI的BSSID等相关信息）。\n" +
                "2.应用信息（应用崩溃信息、通知开关状态、软件列表等相关信息）。\n" +
                "3.设备参数以及系统信息（设备类型、设备型号、操作系统及硬件相关信息）。\n";
        SpannableString head= new SpannableString("您接受并同意条款后即可开始使用本产品。另外为了更好地使用产品功能，需征求您的允许，获得以下权限:");
        content.setText(body);
        stringBuilder.append(head);

        msgText.setText(stringBuilder);
        // Without LinkMovementMethod the ClickText spans would be drawn but never get taps; the
        // highlight color sets how a pressed link is shaded.
        msgText.setMovementMethod(LinkMovementMethod.getInstance());
        msgText.setHighlightColor(Color.WHITE);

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
                // UnJoinDialog shows itself in its constructor, and passing this lets its buttons
                // call onOkClick or onUnOKClick above.
                new UnJoinDialog(context).setOkClick(AgreementDialog.this);
            }
        });

    }

    public void show () {
        // Each call creates a new AlertDialog from the view prepared in init; dialogDismiss nulls
        // mDialog, so a later show builds a fresh one.
        mDialog = builder.setView(view).create();
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(lp);
        mDialog.show();
    }

    public AgreementDialog setOkClick(OnBtnClickListener clickListener) {
        mClickListener = clickListener;
        return this;
    }

    /**
     * Dialog取消
     *
     */
    public void dialogDismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public interface OnBtnClickListener {
        void onOkClick();
        void onUnOKClick();
    }



    public static int dip2px(Context context, Float dpValue) {
        // Adding 0.5 before the int cast rounds to the nearest pixel, for example 20dp at density
        // 2.75 gives 55.5, stored as 55.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * Float.valueOf(scale) + 0.5f);
    }
}
