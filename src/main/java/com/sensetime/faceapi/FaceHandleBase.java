/*
 * Base class for native-handle wrappers. Subclasses store a handle from a create call and
 * implement release. Native calls write their status into resultCode[0], which checkResult only
 * logs. close releases once and then zeros the handle.
 */
package com.sensetime.faceapi;

import android.util.Log;

import com.sensetime.faceapi.model.ResultCode;

public abstract class FaceHandleBase {
    protected long handle;
    protected int[] resultCode = new int[1];

    protected abstract void release();

    @Override
    protected void finalize() throws Throwable {}

    protected void checkResult() {
        checkResultCode(resultCode[0]);
    }

    protected void checkResultCode(int code) {
        if (code != ResultCode.OK.getCode()) {
            Log.e("FaceHandleBase", "Calling native method failed! ResultCode : " + code + " Reason : " + ResultCode.getReason(code));
        }
    }

    public void close() {
        // A zero handle means it was never created or is already released, so repeated close calls
        // are harmless.
        if (handle == 0L) {
            return;
        }

        release();
        handle = 0L;
    }
}
