/*
 * Adds nothing to ImageView and has only the Context constructor, so it is made in code.
 */
package com.mivarex.forum.utils.ninegridimageview;

import android.content.Context;
import android.widget.ImageView;

/**
 * One cell of a NineGridImageView.
 */
public class GridImageView extends ImageView {
    public GridImageView(Context context) {
        super(context);
    }
}
