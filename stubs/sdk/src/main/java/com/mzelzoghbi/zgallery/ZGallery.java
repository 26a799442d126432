// Stand-in for the ZGallery library (com.mzelzoghbi.zgallery), which no registry serves: collects
// the image URLs, the selected position, the title and the colours, and show() opens them in
// ZGalleryActivity.
package com.mzelzoghbi.zgallery;

import android.app.Activity;
import android.content.Intent;

import com.mzelzoghbi.zgallery.entities.ZColor;

import java.util.ArrayList;

public class ZGallery {
    static final String URLS = "zgallery.urls", POSITION = "zgallery.position", TITLE = "zgallery.title",
            TITLE_COLOR = "zgallery.titleColor", BACKGROUND = "zgallery.background", TOOLBAR_COLOR = "zgallery.toolbarColor";

    private final Activity activity;
    private final Intent intent;

    private ZGallery(Activity activity, ArrayList<String> urls) {
        this.activity = activity;
        intent = new Intent(activity, ZGalleryActivity.class).putStringArrayListExtra(URLS, urls);
    }

    public static ZGallery with(Activity activity, ArrayList<String> urls) {
        return new ZGallery(activity, urls);
    }

    public ZGallery setToolbarTitleColor(ZColor color) {
        intent.putExtra(TITLE_COLOR, color.color);
        return this;
    }

    public ZGallery setGalleryBackgroundColor(ZColor color) {
        intent.putExtra(BACKGROUND, color.color);
        return this;
    }

    public ZGallery setToolbarColorResId(int colorResId) {
        intent.putExtra(TOOLBAR_COLOR, activity.getColor(colorResId));
        return this;
    }

    public ZGallery setSelectedImgPosition(int position) {
        intent.putExtra(POSITION, position);
        return this;
    }

    public ZGallery setTitle(String title) {
        intent.putExtra(TITLE, title);
        return this;
    }

    public void show() {
        activity.startActivity(intent);
    }
}
