/*
 * A dialog anchored to the bottom of the screen, spanning the full width, that the user cannot
 * dismiss and that shows one text message. txtShowMessage is bound only in onCreate, so setMessage
 * works only after the dialog has been shown.
 */
package com.mivarex.forum.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivarex.forum.R;

public class SyncDialog extends AlertDialog {
    private TextView txtShowMessage;

    public SyncDialog(Context context) {
        super(context, R.style.SyncDialog);

    }

    /**
     * Window attributes are changed after setContentView so the width, height and gravity apply to
     * the inflated layout.
     */
    private void init() {
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        txtShowMessage = (TextView) findViewById(R.id.txtShowMessage);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_sync);
        // The back key and outside taps cannot close it, so the caller must dismiss it.
        setCancelable(false);
        init();
    }

    public void setMessage(String message) {
        txtShowMessage.setText(message);
    }
}
