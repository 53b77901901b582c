/*
 * Reports an export result back to the caller on a thread of the caller's choosing. Subclasses
 * supply a Handler and receive onCompleted on that Handler's thread, and both completed methods
 * post the call there from whichever thread finished the export. Result codes are an enum with
 * fixed integer values.
 */
package com.soldelix.tonot.libmediaeffect.largePicture.scene;

import android.os.Handler;

/**
 * 拼板导出回调
 */

public abstract class LQLPExportListener {

    public enum LQLPExportCode {
        Success(0), Unknown(1), Error(2), ErrorContext(3), ErrorMediaType(4), ErrorOverSize(5), ErrorFileExists(6);

        private final int value;

        LQLPExportCode(int value) {
            this.value = value;
        }

        /**
         * Maps an integer back to its code. 1 and any value outside 0 to 6 become Unknown.
         */
        static LQLPExportCode from(int value) {
            switch (value) {
            case 0:
                return Success;
            case 2:
                return Error;
            case 3:
                return ErrorContext;
            case 4:
                return ErrorMediaType;
            case 5:
                return ErrorOverSize;
            case 6:
                return ErrorFileExists;
            default:
                return Unknown;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * 报告导出结果
     * @param code  导出错误码
     */
    final void completed(LQLPExportCode code) {
        getCallbackHandler().post(new Runnable() {
            @Override
            public void run() {
                onCompleted(code);
            }
        });
    }

    /**
     * Integer form for callers that hold a raw code; the code is converted with from inside the
     * posted task.
     */
    public final void completed(int code) {
        getCallbackHandler().post(new Runnable() {
            @Override
            public void run() {
                onCompleted(LQLPExportCode.from(code));
            }
        });
    }

    /**
     * 获取回调线程
     * @return  线程Handler
     */
    public abstract Handler getCallbackHandler();

    /**
     * 导出完成回调
     * @param code  导出错误码
     */
    public abstract void onCompleted(LQLPExportCode code);
}
