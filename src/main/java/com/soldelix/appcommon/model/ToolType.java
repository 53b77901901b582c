/*
 * Source-retained annotation holding seven integer tool-type constants: two numbered from 1, and
 * five numbered 101 to 105.
 */
package com.soldelix.appcommon.model;

import androidx.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 工具类型
 */
@Retention(RetentionPolicy.SOURCE)
@Keep
public @interface ToolType {
    int TOOL_TEXT = 1;
    int TOOL_LIST = 2;
    int MASTER = 101;
    int OPERATIONS = 102;
    int PRINCIPAL = 103;
    int TECHER = 104;
    int PARENT = 105;
}
