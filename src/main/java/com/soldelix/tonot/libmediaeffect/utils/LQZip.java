/*
 * Java side of a native zip library. Each instance holds two native handles, one for an open zip
 * archive and one for an in-memory stream, and 0 means absent. A zip is opened either on a file
 * with open or on a new memory stream with openMemoryStream. writeFile and writeData add entries
 * and return false while no zip is open. unpack is a standalone static extraction that needs no
 * instance state.
 */
package com.soldelix.tonot.libmediaeffect.utils;

import com.winom.olog.Log;
public class LQZip {
    public LQZip() {
        mZipCtx = 0;
        mStreamCtx = 0;
    }

    public static boolean unpack(String zipName, String path, String password) {
        return Unpack(zipName, path, password);
    }

    /**
     * Refuses to run while any zip handle exists, including one made by openMemoryStream. A failed
     * native open leaves the handle at 0 and returns false.
     */
    public boolean open(String fileName) {
        if (0 == mZipCtx) {
            mZipCtx = OpenZipFile(fileName);
            return (0 != mZipCtx);
        }
        else {
            Log.error("LQZip", "can not reopen zip " + fileName);
            return false;
        }
    }

    /**
     * Requires both handles to be 0. If the stream is created but no zip can be opened on it, the
     * stream is released again, so a failed call leaves the object unchanged.
     */
    public boolean openMemoryStream(int bufferSize) {
        if (0 == mZipCtx && 0 == mStreamCtx) {
            mStreamCtx = CreateMemStream(bufferSize);
            if (0 == mStreamCtx) {
                Log.error("LQZip", "failed to create memory stream");
                return false;
            }
            else {
                mZipCtx = OpenZipMemStream(mStreamCtx);
                if (0 == mZipCtx) {
                    Log.error("LQZip", "failed to open zip in memory");
                    closeMemoryStream();
                    return false;
                }
                else {
                    return true;
                }
            }
        }
        else {
            Log.error("LQZip", "can not reopen zip in memory stream");
            return false;
        }
    }

    /**
     * Clears the zip handle even when native Close reports failure, so a stale handle is never
     * reused. The memory stream stays alive until closeMemoryStream.
     */
    public boolean close() {
        boolean result = false;

        if (0 != mZipCtx) {
            result = Close(mZipCtx);
            mZipCtx = 0;
        }

        return result;
    }

    /**
     * Returns true only when a stream was actually released.
     */
    public boolean closeMemoryStream() {
        boolean result = false;

        if (0 != mStreamCtx) {
            ReleaseMemStream(mStreamCtx);
            mStreamCtx = 0;
            result = true;
        }

        return result;
    }

    /**
     * Depends only on the stream handle, so it still works after close() and returns null after
     * closeMemoryStream.
     */
    public byte[] getMemoryStreamBufferCopied() {
        return (0 != mStreamCtx) ? GetMemoryStreamBufferCopied(mStreamCtx) : null;
    }

    public boolean writeFile(String fileName, String srcFile) {
        return (0 != mZipCtx) ? WriteFile(mZipCtx, fileName, srcFile) : false;
    }

    public boolean writeData(String fileName, String data, String password) {
        return (0 != mZipCtx) ? WriteData(mZipCtx, fileName, data, password) : false;
    }

    private static native boolean Unpack(String zipName, String path, String password);

    private native long OpenZipFile(String fileName);

    private native boolean Close(long zipCtx);

    private native long CreateMemStream(int bufferSize);

    private native long OpenZipMemStream(long streamCtx);

    private native void ReleaseMemStream(long streamCtx);

    private native byte[] GetMemoryStreamBufferCopied(long streamCtx);

    private native boolean WriteFile(long zipCtx, String fileName, String srcFile);

    private native boolean WriteData(long zipCtx, String fileName, String data, String password);

    /**
     * Each instance method checks the handle it needs against 0 before calling native code.
     */
    private long mZipCtx;
    private long mStreamCtx;
}
