/*
 * Base adapter whose subclasses must supply image loading for a grid cell; cell creation and click
 * handling have defaults that can be overridden.
 */
package com.mivarex.forum.utils.ninegridimageview;

import android.content.Context;
import android.widget.ImageView;

import java.util.List;

public abstract class NineGridImageViewAdapter {

    protected abstract void onDisplayImage(Context context, ImageView imageView, String url);

    protected ImageView generateImageView(Context context) {
        ImageView imageView = new GridImageView(context);
        // CENTER_CROP fills the cell without distortion and trims any overflow.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    protected void onItemImageClick(Context context, ImageView imageView, int index, List<String> list) {
    }

    protected boolean onItemImageLongClick(Context context, ImageView imageView, int index, List<String> list) {
        // Returning false reports the long press as not consumed.
        return false;
    }

}
