/*
 * Shows the agreement screen, with tappable links to a privacy policy and a user agreement opened
 * in WebActivity. Agreeing requires the checkbox; it then writes an "fb" flag and asks for any
 * runtime permissions not yet granted. Declining or pressing back closes the screen with
 * RESULT_CANCELED. Moving on happens only in onRequestPermissionsResult, which opens the ad splash
 * screen or the main screen depending on the "ad" flag that SpUtil keeps in the same "data"
 * preferences.
 */
package com.fendebex.pulse;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fendebex.csjads.CSJSplashActivity;
import com.fendebex.csjads.SpUtil;
import com.fendebex.csjads.TTAdManagerHolder;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.fendebex.pulse.ui.WebActivity;
import com.obroro.ss.activity.MainActivity;
import com.obroro.fendebex.R;

import java.util.ArrayList;
import java.util.List;

/*
* 添加权限声明类，激活页面（显示协议，处理权限申请）
* */
public class PermissionActivity extends AppCompatActivity {

    private static final String TAG = PermissionActivity.class.getSimpleName();

    public static final String PREMISSION_PHONE = "user_auth_premission_phone";
    public static final String PREMISSION_STORAGE = "user_auth_premission_storage";
    public static final String PREMISSION_LOCTION = "user_auth_premission_loc";
    QMUITopBarLayout mTopBar;
    private TextView disAgreeBtn;
    private TextView agreeBtn;
    private CheckBox phoneCb, storageCb, locCb;
    private CheckBox agreementCb;
    /**
     * Holds this activity.
     */
    private AppCompatActivity mContext;
    private TextView agreementDescTv;
    private ArrayList<String> premissions = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // Makes the status bar translucent so the layout can draw beneath it.
        QMUIStatusBarHelper.translucent(this);
        mTopBar = findViewById(R.id.topbar);
        initTopBar();
        mContext = this;
        agreementDescTv = findViewById(R.id.tv_agreement_desc);
        SpannableString spannableString = new SpannableString("我们依据最新的法律，为了更好的为您提供服务，请仔细阅读我们的《隐私政策》和《用户协议》，未经您同意，我们不会从第三方处获取、共享或向其提供您的信息。");
        // The first span opens the privacy policy page; its address and title are passed to
        // WebActivity as the extras EXTRA_URL and EXTRA_TITLE.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_URL", "http://policy.example/game/ysxy/yszc.html?appname=节拍器调音器Pro&company=ExampleCorp");
                bundle.putString("EXTRA_TITLE", "隐私政策");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(PermissionActivity.this, WebActivity.class);
                startActivity(intent);
            }

            // Draws the link text red and underlined instead of in the theme's link style.
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(true);
            }
        }, 31, 35, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The second span opens the user agreement page the same way.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_URL", "http://policy.example/game/ysxy/yhxy.html?appname=节拍器调音器Pro&company=ExampleCorp");
                bundle.putString("EXTRA_TITLE", "用户协议");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(PermissionActivity.this, WebActivity.class);
                startActivity(intent);
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(true);
            }
        }, 38, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementDescTv.setText(spannableString);
        // Without LinkMovementMethod, taps on the ClickableSpans are not delivered and the links
        // do nothing.
        agreementDescTv.setMovementMethod(LinkMovementMethod.getInstance());
        disAgreeBtn = findViewById(R.id.btn_disagree);
        agreeBtn = findViewById(R.id.btn_agree);
        locCb = findViewById(R.id.cb_prem_loc);
        storageCb = findViewById(R.id.cb_prem_stora);

        agreementCb = findViewById(R.id.cb_agreement);


        premissions.add("android.permission.READ_PHONE_STATE");
        premissions.add("android.permission.READ_EXTERNAL_STORAGE");
        premissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        premissions.add("android.permission.ACCESS_FINE_LOCATION");
        premissions.add("android.permission.ACCESS_COARSE_LOCATION");

        disAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports cancellation to any caller that started this activity for a result.
                setResult(RESULT_CANCELED);
                finish();
                // Called after finish, this turns off the closing animation.
                overridePendingTransition(0, 0);

            }
        });
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 判断是否勾选协议
                if (!agreementCb.isChecked()) {
                    // Nothing is stored or requested until the agreement box is checked.
                    Toast.makeText(PermissionActivity.this, "请勾选底部协议", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The "fb" flag is written in the same "data" preferences file that SpUtil uses,
                // before any permission request.
                SharedPreferences sp = getSharedPreferences("data",
                        PermissionActivity.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("fb",true);
                editor.commit();

                // The next screen opens only after the permission result arrives.
                requestPermission();
            }
        });

    }

    private void initTopBar() {

        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult also yields RESULT_CANCELED, the default result, but
                // keeps the normal closing animation.
                finish();

            }
        });
        mTopBar.setTitle("隐私政策");

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 1, the code requestPermission uses, gets its results logged.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    // This inner loop runs once for each grant result, so three permissions
                    // produce nine log lines.
                    for (int i = 0; i < permissions.length; i++) {
                        Log.e("perm-check", "授权项名称：" + permissions[i] + "，授权结果：" + grantResults[i]);
                    }
                    // A result of 0 means granted; a denial is only logged and does not stop what
                    // follows.
                    if (result != 0) {
                        Log.e("perm-check", "存在未授权权限，退出");
                    }
                }
            }
        }
        // The code below runs for every request code and outcome, including denials.
        Log.e("perm-check", "授权成功！！！");
        // With ads on, the ad manager holder is initialized before the splash screen starts; both
        // branches finish this activity, so back does not return here.
        if (SpUtil.getAd(this)) {
            TTAdManagerHolder.init(this);
            startActivity(new Intent(getApplicationContext(), CSJSplashActivity.class));
            finish();
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
        }
    }

    // 请求权限
    public void requestPermission(){
        // 判断哪些权限未授予
        List<String> permissions = getPermissionList();
        // When every checked permission is already granted, no request is made, so
        // onRequestPermissionsResult is not reached from this call.
        if (!permissions.isEmpty()){
            // 请求权限方法
            String[] permission = permissions.toArray(new String[permissions.size()]);//将List转为数组
            // Request code 1 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permission, 1);
        }
    }

    /**
     * 返回未授权权限
     */
    public List<String> getPermissionList(){
        // Checks fine location, coarse location, external storage writing and internet in that
        // order; the returned order becomes the order of the request.
        List<String> permissionList = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.
                ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.
                ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.
                WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.
                INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.INTERNET);
        }
        return permissionList;
    }


}
