package com.mivarex.forum.utils.ninegridimageview;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

/**
 * Return true if the long press was handled, false to leave it unconsumed.
 */
public interface ItemImageLongClickListener {
    /**
     * 长按回调事件
     * @param context   上下文
     * @param imageView 被点击的图片实例
     * @param index     被点击图片的索引
     * @param lists     图片资源列表
     * @return  是否消费事件
     */
    boolean onItemImageLongClick(Context context, ImageView imageView, int index, List<String> lists);
}
