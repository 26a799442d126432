package com.mivarex.forum.utils.ninegridimageview;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

/**
 * Called when a grid image is tapped; index points into lists.
 */
public interface ItemImageClickListener {
    /**
     * 点击回调事件
     *
     * @param context   上下文
     * @param imageView 被点击的图片实例
     * @param index     被点击图片的索引
     * @param lists     图片资源列表
     */
    void onItemImageClick(Context context, ImageView imageView, int index, List<String> lists);
}
