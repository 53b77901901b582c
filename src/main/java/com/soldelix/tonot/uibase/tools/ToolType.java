package com.soldelix.tonot.uibase.tools;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention keeps this annotation out of the class files; only the int constants remain.
 */
@Keep
@Retention(RetentionPolicy.SOURCE)
public @interface ToolType {

    //All need
    int TOOL_TEXT = 1; //纯文字展示
    /**
     * Each value is the previous plus one: roles run 101 to 105. Inserting an entry shifts every
     * later value.
     */
    int TOOL_LIST = TOOL_TEXT+1; //对话列表

    //Master need
    int MASTER = 101; // 大师版

    //operation need
    int OPERATIONS = MASTER+1; //运营

    //principal need
    int PRINCIPAL = OPERATIONS+1; // 校长端

    //teach need
    int TEACHER = PRINCIPAL+1; //校端

    //parent need
    int PARENT = TEACHER+1; //家长端
}
