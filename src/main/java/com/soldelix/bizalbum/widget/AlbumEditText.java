/*
 * Shows an edit text that drops any committed text in which the emoji pattern finds a match, so
 * such input from the keyboard is never inserted. onCreateInputConnection wraps the connection
 * built by the superclass in FilterInputConnection, which passes every other call through
 * unchanged.
 */
package com.soldelix.bizalbum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

import app.album.label.EmojiFilter;

public final class AlbumEditText extends AppCompatEditText {
    public AlbumEditText(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public AlbumEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override // androidx.appcompat.widget.AppCompatEditText, android.widget.EditText, android.widget.TextView
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        InputConnection connection = super.onCreateInputConnection(editorInfo);
        // Passing false makes the wrapper immutable, so its target cannot be swapped later through
        // setTarget.
        return new FilterInputConnection(connection, false);
    }

    // Refuses committed text that matches the emoji pattern.
    public static final class FilterInputConnection extends InputConnectionWrapper {
        public FilterInputConnection(InputConnection inputConnection, boolean mutable) {
            super(inputConnection, mutable);
        }

        @Override
        public boolean commitText(CharSequence charSequence, int newCursorPosition) {
            // The && short-circuits: if there is any match, even a single emoji inside otherwise
            // plain text, false is returned and super.commitText is never called, so none of that
            // text is inserted.
            return !EmojiFilter.INSTANCE.getEmojiPattern().matcher(charSequence).find() && super.commitText(charSequence, newCursorPosition);
        }
    }
}
