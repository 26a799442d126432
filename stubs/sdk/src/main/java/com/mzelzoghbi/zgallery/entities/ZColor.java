// Stand-in for the ZGallery library's colour choice (com.mzelzoghbi.zgallery.entities), which no
// registry serves: the toolbar title and gallery background colours that ZGallery takes.
package com.mzelzoghbi.zgallery.entities;

import android.graphics.Color;

public enum ZColor {
    WHITE(Color.WHITE), BLACK(Color.BLACK);

    public final int color;

    ZColor(int color) {
        this.color = color;
    }
}
