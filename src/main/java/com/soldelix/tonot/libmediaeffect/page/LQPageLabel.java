/*
 * Gson-mapped label element of a page template, carrying an id, a content type and a date format
 * on top of the shared progress and blank settings from LQPageItem.
 */
package com.soldelix.tonot.libmediaeffect.page;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.libmediaeffect.time.LQDateFormatter;

/**
 * 包装配置相册主题库中的label元素属性
 *
 */
public class LQPageLabel extends LQPageItem {
    public enum ContentType {
        Text,
        Name, // 学生姓名
        Date,
        ClassName,
        SchoolName,
        SchoolMasterName,
        TeacherName,
        ImageDate,
        Age,
        Birthday,
        Zodiac,
        ZodiacCN,
        EnrollmentDate,
        GraduationDate,
        PageTitle,
        ClassmateName,
        SchoolAddress,
        SchoolTel
    }

    /**
     * label的id
     * */
    @SerializedName("id")
    private String mId = "";

    /**
     * Defaults to Text when the JSON has no contentType key.
     */
    @SerializedName("contentType")
    private ContentType mContentType = ContentType.Text;

    /**
     * Defaults to YYMMDD when absent; it is stored and returned whatever the content type, so
     * deciding when it applies is left to the caller.
     */
    @SerializedName("dateFormat")
    private LQDateFormatter.DateFormat mDateFormat = LQDateFormatter.DateFormat.YYMMDD;

    public ContentType getContentType() {
        return mContentType;
    }

    public LQDateFormatter.DateFormat getDateFormat() {
        return mDateFormat;
    }

    public String getId() {
        return mId;
    }
}
