/*
 * Two text helpers: one copies plain text to the system clipboard, and the other fills an EditText
 * with text capped at 3000 chars and places the cursor at its end.
 */
package com.soldelix.tonot.uibase.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

public class TextHelper {

    public static boolean copyToClipboard(String text, Context context) {
        // Any exception, such as one from a null context, yields false instead of propagating.
        try {
            ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);//剪切板管理工具
            ClipData clipData = ClipData.newPlainText("text", text);//剪切板Data对象
            clipboardManager.setPrimaryClip(clipData);//放入剪切板
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 限制内容长度，3000字
     */
    public static void setTextLimited(EditText editText,String text){
        // The cap counts UTF-16 chars; a null text throws NullPointerException here.
        if(text.length() > 3000 ){
            text = text.substring(0,3000);
        }
        editText.setText(text);
        editText.setSelection(text.length());
    }
}
