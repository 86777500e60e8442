/*
 * A clickable text span, drawn blue and underlined, that opens WebActivity on either the user
 * agreement or the privacy policy, chosen by the flag given at construction.
 */
package com.fendebex.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.fendebex.pulse.ui.WebActivity;
import com.wang.avi.R;

public class ClickText extends ClickableSpan {
    private Context context;
    boolean isUserAgreement =false;
    public ClickText(Context ctx, boolean isuagree) {
        context = ctx;
        isUserAgreement = isuagree;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Calling super first keeps the default link styling, and the color and underline then
        // override it.
        super.updateDrawState(ds);
        ds.setColor(Color.BLUE);    //设置文字颜色
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
        // Both branches pass the page through the EXTRA_URL and EXTRA_TITLE extras; the agreement
        // URL also carries the app_name string resource as a query parameter.
        if (isUserAgreement) {
            String url = "http://bt.adinall.com/game/ysxy/yhxy.html?appname="+context.getString(R.string.app_name)+"&company=示例企业";
            Bundle extras = new Bundle();
            extras.putString("EXTRA_URL", url);
            extras.putString("EXTRA_TITLE", "用户协议");
            Intent i = new Intent();
            i.putExtras(extras);
            i.setClass(context, WebActivity.class);
            context.startActivity(i);
        } else {
            Bundle extras = new Bundle();
            extras.putString("EXTRA_URL", "http://privacy.example/policy.html");
            extras.putString("EXTRA_TITLE", "隐私政策");
            Intent i = new Intent();
            i.putExtras(extras);
            i.setClass(context, WebActivity.class);
            context.startActivity(i);
        }
    }
}
