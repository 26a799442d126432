/*
 * An EditText with zero padding that wraps its input connection. A one-character backward delete
 * from the input method is turned into DEL key down and up events, so key listeners react to
 * backspace. Every other deletion passes to the wrapped connection unchanged.
 */
package com.mivarex.forum.fullEditor;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class SEDeletableEditText extends EditText {

    public SEDeletableEditText(Context context) {
        super(context);
        // Padding is cleared so the text starts flush with the view's edges.
        setPadding(0, 0, 0, 0);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The wrapper is mutable, so the target connection can be replaced later.
        return new DeleteInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class DeleteInputConnection extends InputConnectionWrapper {
        public DeleteInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Forwards the key event unchanged to the wrapped connection.
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // A single backspace is sent as DEL key events so key listeners see it
            if (beforeLength == 1 && afterLength == 0) {
                // Returns true only if both events are accepted; && skips the up event when the
                // down event fails.
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            // Deletions longer than one character, or any text after the cursor, go straight to
            // the wrapped connection.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
