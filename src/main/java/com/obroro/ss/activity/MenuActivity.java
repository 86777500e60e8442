/*
 * Shows a menu screen with two size-styled headline texts and two tappable rows; the push row
 * replaces the fragment container's content with an AllSongsFragment.
 */
package com.obroro.ss.activity;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obroro.fendebex.R;
import com.obroro.ss.fragment.AllSongsFragment;
import com.obroro.ss.util.ScreenUtils;

public class MenuActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        ScreenUtils.setStatusBarTransparent(getWindow());

        TextView tvTop2 = findViewById(R.id.tv_top_2);

        SpannableString sp2 = new SpannableString("10 年 开发者服务技术沉淀");
        // Sizes are in dp because the second argument is true; indices 0 to 2 cover "10", shown at
        // 24dp.
        AbsoluteSizeSpan sizeSpan2 = new AbsoluteSizeSpan(24, true);
        sp2.setSpan(sizeSpan2, 0, 2, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        AbsoluteSizeSpan sizeSpan21 = new AbsoluteSizeSpan(16, true);
        // Indices 3 to 4 cover the character after the space, shown at 16dp.
        sp2.setSpan(sizeSpan21, 3, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        tvTop2.setText(sp2);

        TextView tvTop3 = findViewById(R.id.tv_top_3);

        SpannableString sp3 = new SpannableString("服务于 150 万+ 技术开发人员");
        AbsoluteSizeSpan sizeSpan3 = new AbsoluteSizeSpan(24, true);
        // Indices 4 to 7 cover "150" and the space after it, shown at 24dp.
        sp3.setSpan(sizeSpan3, 4, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        AbsoluteSizeSpan sizeSpan31 = new AbsoluteSizeSpan(16, true);
        // Indices 8 to 10 cover the two characters after that space, shown at 16dp.
        sp3.setSpan(sizeSpan31, 8, 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        tvTop3.setText(sp3);

        findViewById(R.id.layout_push).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MenuActivity.this, "你点击了push！", Toast.LENGTH_SHORT).show();

                AllSongsFragment parentFragment = AllSongsFragment.newInstance(false);

                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.parent_fragment_in, R.anim.parent_fragment_out, R.anim.parent_fragment_in, R.anim.parent_fragment_out)
                        .replace(R.id.mainFragmentContainer, parentFragment, "parent")
                        .commitAllowingStateLoss();
            }
        });

        findViewById(R.id.layout_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MenuActivity.this, "你点击了push！", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
