/*
 * Holds the outcome of a request: two payloads of separate generic types, a success flag and a
 * message, plus a tag. The tag is the only field that can change after construction, through
 * setTag.
 */
package com.soldelix.tonot.uibase.mvx.data;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class RequestResult<DataType,R> {
    private final DataType response;
    private final R data;
    private final boolean success;
    private final String message;
    private Object tag;

    public RequestResult(DataType response,R data,boolean success,String message,Exception exception,Object tag){
        this.response = response;
        this.data = data;
        this.success = success;
        this.message = message;
        this.tag = tag;
    }

    public final R getResponse() {
        return data;
    }

    public final DataType getData() {
        return response;
    }

    public final String getMessage() {
        return message;
    }

    public final Object getTag() {
        return tag;
    }

    public final boolean isSuccess() {
        return success;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    // Default-argument constructor: each set bit in the mask takes the default for that parameter.
    public RequestResult(Object response,Object data,boolean success,String message,Exception exception,Object tag,int mask,DefaultConstructorMarker marker) {
        // Bit 2 nulls data, 4 makes success false, 8 nulls message, 0x10 nulls exception and 0x20
        // nulls tag. No bit is tested for response, so it is always passed through. For mask 0x28,
        // message and tag become null while data and success keep the given values.
        this((DataType) response, (R) ((mask & 2) != 0 ? null : data), (mask & 4) != 0 ? false : success, (mask & 8) != 0 ? null : message,
                (mask & 0x10) != 0 ? null : exception, (mask & 0x20) == 0 ? tag : null);
    }
}
