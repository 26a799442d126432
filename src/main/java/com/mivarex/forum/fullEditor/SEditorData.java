package com.mivarex.forum.fullEditor;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivarex.forum.data.SharkCode;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the editor's output: a picture (bitmap and imagePath), a share code (inputStr shows
 * it, code holds it) or a line of text (inputStr).
 */
public class SEditorData {
    public Bitmap bitmap;
    public String imagePath;
    public String inputStr;
    public SharkCode code;

    private static final int REQUEST_EDITOR_PERMISSIONS = 1023;

    /**
     * Asks for what the editor's pictures need, storage and camera, when not yet granted.
     */
    public void getPermission(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_EDITOR_PERMISSIONS);
        }
    }
}
