/*
 * Compound view that inflates the medal wall layout into itself and shows either a row of medal
 * icons or the apply-for-medal text. Every constructor runs initView, so the setters can be called
 * right after construction. setMedalView rebuilds the icon row on each call, while setTitleName
 * and showDividerView only change the title and the divider.
 */
package com.mivarex.forum.my;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.mivarex.forum.R;
import com.mivarex.forum.data.MedalBean;
import com.blankj.utilcode.util.ConvertUtils;
import com.bumptech.glide.Glide;

import java.util.List;

public class MedalWallEnterView extends LinearLayout {
    /**
     * Kept for building icon ImageViews and starting Glide loads in setMedalView.
     */
    private Context context;
    private TextView title_name;
    private TextView apply_medal_tv;
    private LinearLayout medal_wall_content;
    private View divider_view;

    public MedalWallEnterView(Context context) {
        super(context);
        initView(context);
    }

    public MedalWallEnterView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MedalWallEnterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        // attachToRoot is true, so the layout's children are added to this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.medal_wall_item_view, this, true);

        apply_medal_tv = findViewById(R.id.apply_medal_tv);
        title_name = findViewById(R.id.title_name);
        medal_wall_content = findViewById(R.id.medal_wall_content);
        divider_view = findViewById(R.id.divider_view);

    }

    private void loadContentImage(Context context, String url, ImageView imageView) {
        Glide.with(context).load(url).placeholder(R.drawable.ic_board_default).into(imageView);
    }

    public void setMedalView(List<MedalBean> medals) {
        List<MedalBean> medalList = medals;
        // A null or empty list hides the icon row and shows the apply text instead.
        if (medals == null || medals.isEmpty()) {
            medal_wall_content.setVisibility(GONE);
            apply_medal_tv.setVisibility(VISIBLE);
        } else {
            medal_wall_content.setVisibility(VISIBLE);
            apply_medal_tv.setVisibility(GONE);
            if (medals.size() > 5) {
                // Only the first five medals are shown; with 8 medals, subList(0, 5) gives indices
                // 0 to 4.
                medalList = medals.subList(0, 5);
            }
            // Clears the icons from an earlier call so that repeated calls don't pile them up.
            medal_wall_content.removeAllViews();
            for (MedalBean medal : medalList) {
                ImageView imageView = new ImageView(context);
                // Each icon is 24 dp square with a 5 dp left gap, and FIT_XY stretches the image
                // to fill that box.
                int imageViewWidth = ConvertUtils.dp2px(24);
                int marginLeft = ConvertUtils.dp2px(5);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageViewWidth, imageViewWidth);
                layoutParams.setMargins(marginLeft, 0, 0, 0);
                imageView.setLayoutParams(layoutParams);
                loadContentImage(context, medal.getImage(), imageView);
                medal_wall_content.addView(imageView);
            }
        }
    }

    public void setTitleName(String name) {
        // A null or empty name leaves the current title text as it is.
        if (!TextUtils.isEmpty(name)) {
            title_name.setText(name);
        }
    }

    public void showDividerView(boolean isShow) {
        if (isShow) {
            divider_view.setVisibility(VISIBLE);
        } else {
            divider_view.setVisibility(GONE);
        }
    }


}
