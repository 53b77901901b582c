/*
 * Extends an image item with the text, placeholder and line and length limits of an editable text
 * widget, read once from the native item. The nested LQTextError enum turns native integer result
 * codes into named outcomes.
 */
package com.soldelix.tonot.libmediaeffect.widgets;

public class LQTextItem extends LQImageItem {
    private String mText;
    private String mPlaceHolder;
    private int mMaxLines;
    private int mMaxLength;

    private native String GetText(long item);

    private native String GetPlaceHolder(long item);

    private native int GetMaxLines(long item);

    private native int GetMaxLength(long item);

    LQTextItem(long context) {
        // The image and widget constructors run first, so by the time the text fields are read,
        // the id, geometry, background and face rectangle are already set.
        super(context);
        mText = GetText(context);
        mPlaceHolder = GetPlaceHolder(context);
        mMaxLines = GetMaxLines(context);
        mMaxLength = GetMaxLength(context);
    }

    public String getText() {
        return mText;
    }

    public String getPlaceHolder() {
        return mPlaceHolder;
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    public int getMaxLength() {
        return mMaxLength;
    }

    public enum LQTextError {
        Success(0),
        Unknown(1),
        Error(2),
        OutOfMaxLength(3),
        OutOfMaxLine(4),
        OutOfMaxRange(5);

        private final int value;

        private LQTextError(int value) {
            this.value = value;
        }

        /**
         * Turns a native code into a constant. 0, 2, 3, 4 and 5 map to their constants; 1 and any
         * other value, such as -1 or 7, give Unknown.
         */
        public static LQTextError from(int value) {
            switch (value) {
                case 0:
                    return Success;
                case 2:
                    return Error;
                case 3:
                    return OutOfMaxLength;
                case 4:
                    return OutOfMaxLine;
                case 5:
                    return OutOfMaxRange;
                default:
                    return Unknown;
            }
        }
    }

}
