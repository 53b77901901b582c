/*
 * Unchecked exception carrying a message for transcoder failures.
 */
package com.soldelix.tonot.libmediaeffect.mp4Transcoder;

class LQMp4TranscoderException extends RuntimeException {
    public LQMp4TranscoderException(String msg) {
        super(msg);
    }
}
