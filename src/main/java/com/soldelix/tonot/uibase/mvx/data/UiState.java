/*
 * Models what a screen shows as one of three final nested states: Success carrying data, Error
 * carrying an Exception, and Loading carrying a show-loading flag, each also carrying an error
 * code and message. The outer class stores data, code and message. Each subclass keeps its own
 * copies of code and message (Success also of data) and overrides the getters to read them. Each
 * subclass defines value equality over its three fields, with a matching hashCode and its own
 * toString, so instances of different subclasses are never equal.
 */
package com.soldelix.tonot.uibase.mvx.data;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * R is the payload type; only Success stores a payload, because Error and Loading pass null to the
 * outer constructor.
 */
public abstract class UiState<R> {

    private final R data;
    private final int errCode;
    private final String errMsg;

    private UiState(R data,int errCode,String errMsg) {
        this.data = data;
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public R getData() {
        return this.data;
    }

    public int getErrCode() {
        return this.errCode;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    /**
     * Chooses the text by subclass: Success shows data, Error the exception and Loading the flag;
     * any other subclass throws NoWhenBranchMatchedException. Each nested class overrides this
     * with its own fuller format.
     */
    @NotNull
    public String toString() {
        if (this instanceof Success) {
            return "Success[data = " + ((Success) this).getData() + "]";
        } else if (this instanceof Error) {
            return "Error[exception = " + ((Error) this).getException() + "]";
        } else if (this instanceof Loading) {
            return "Loading[isNeedShowLoading = " + ((Loading) this).isNeedShowLoading() + "]";
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * The marker argument is ignored; it only gives this constructor a signature distinct from the
     * private one, and the nested classes pass null for it.
     */
    public UiState(Object data,int errCode,String errMsg,DefaultConstructorMarker marker) {
        this((R) data, errCode, errMsg);
    }

    public static final class Success<R> extends UiState<R> {
        /**
         * Shadows the outer data field; the constructor writes both with the same value, and
         * getData below reads this copy.
         */
        private R data;
        private final int errCode;
        private final String errMsg;

        public Success(R data,int errCode,String errMsg) {
            super(data, errCode, errMsg,null);
            this.data = data;
            this.errCode = errCode;
            this.errMsg = errMsg;
        }

        public R getData(){
            return this.data;
        }

        public int getErrCode() {
            return this.errCode;
        }

        public String getErrMsg() {
            return this.errMsg;
        }

        // Default-argument constructor: each set bit in the mask takes the default for that parameter.
        public Success(R data, int errCode, String errMsg, int mask, DefaultConstructorMarker dm) {
            // Bit 2 resets errCode to 0 and bit 4 sets errMsg to null; data is always kept. Mask 6
            // with errCode 5 and message "x" gives Success(data, 0, null).
            this(data, (mask & 2) != 0 ? 0 : errCode, (mask & 4) != 0 ? null : errMsg);
        }

        /**
         * After the identity check, another Success of any R matches when data and errMsg are
         * equal by Intrinsics.areEqual (null equals only null) and errCode is the same.
         */
        public boolean equals(@Nullable Object other) {
            if (this != other) {
                if (other instanceof Success) {
                    Success that = (Success)other;
                    if (Intrinsics.areEqual(this.getData(), that.getData()) && this.getErrCode() == that.getErrCode() && Intrinsics.areEqual(this.getErrMsg(), that.getErrMsg())) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            Object value = this.getData();
            // Computes (hash(data)*31 + errCode)*31 + hash(errMsg), with null hashing to 0, so
            // equal objects hash equally. Data null, errCode 2 and errMsg null give (0 + 2)*31 =
            // 62.
            int result = ((value != null ? value.hashCode() : 0) * 31 + this.getErrCode()) * 31;
            String message = this.getErrMsg();
            return result + (message != null ? message.hashCode() : 0);
        }

        @NotNull
        public String toString() {
            return "Success(data=" + this.getData() + ", errCode=" + this.getErrCode() + ", errMsg=" + this.getErrMsg() + ")";
        }
    }

    public static final class Error<R> extends UiState<R> {
        @NotNull
        private final Exception exception;
        private final int errCode;
        private final String errMsg;

        public Error(@NotNull Exception exception,int errCode,String errMsg) {
            // Passes null as the payload, so getData on an Error returns null because Error does
            // not override it.
            super((R) null, errCode, errMsg,null);
            this.exception = exception;
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
        @NotNull
        public final Exception getException() {
            return this.exception;
        }

        public int getErrCode() {
            return this.errCode;
        }

        public String getErrMsg() {
            return this.errMsg;
        }

        // Default-argument constructor: each set bit in the mask takes the default for that parameter.
        public Error(Exception exception, int errCode, String errMsg, int mask, DefaultConstructorMarker dm) {
            // Same mask rule as Success: bit 2 zeroes errCode and bit 4 nulls errMsg, while
            // exception is always kept.
            this(exception, (mask & 2) != 0 ? 0 : errCode, (mask & 4) != 0 ? null : errMsg);
        }

        public boolean equals(@Nullable Object other) {
            if (this != other) {
                if (other instanceof Error) {
                    Error that = (Error)other;
                    // Exception inherits identity equals from Object unless a subclass overrides
                    // it, so Errors built from two separate exception instances are unequal even
                    // with the same message.
                    if (Intrinsics.areEqual(this.exception, that.exception) && this.getErrCode() == that.getErrCode() && Intrinsics.areEqual(this.getErrMsg(), that.getErrMsg())) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            Exception exception = this.exception;
            // Same formula as Success, with the exception's hash in place of data.
            int result = ((exception != null ? exception.hashCode() : 0) * 31 + this.getErrCode()) * 31;
            String message = this.getErrMsg();
            return result + (message != null ? message.hashCode() : 0);
        }

        @NotNull
        public String toString() {
            return "Error(exception=" + this.exception + ", errCode=" + this.getErrCode() + ", errMsg=" + this.getErrMsg() + ")";
        }
    }

    /**
     * The public constructor takes the show-loading flag, errCode and errMsg; the no-argument
     * constructor is protected.
     */
    public static final class Loading<R> extends UiState<R> {
        /**
         * The no-argument constructor leaves these fields at false, 0 and null.
         */
        private boolean isNeedShowLoading;
        private int errCode;
        private String errMsg;

        public int getErrCode() {
            return this.errCode;
        }

        public String getErrMsg() {
            return this.errMsg;
        }

        public final boolean isNeedShowLoading() {
            return this.isNeedShowLoading;
        }

        public boolean equals(@Nullable Object obj) {
            if (this != obj) {
                if (obj instanceof Loading) {
                    Loading other = (Loading)obj;
                    // The flag takes the place of data in the comparison; data is not compared,
                    // and for a Loading it is always null.
                    if (this.isNeedShowLoading == other.isNeedShowLoading && this.getErrCode() == other.getErrCode() && Intrinsics.areEqual(this.getErrMsg(), other.getErrMsg())) {
                        return true;
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        public int hashCode() {
            // The flag counts as 1 or 0, so Loading(true, 0, null) hashes to (1*31 + 0)*31 = 961
            // and Loading(false, 0, null) hashes to 0.
            byte showLoading = this.isNeedShowLoading ? (byte)1 : 0;
            int result = (showLoading * 31 + this.getErrCode()) * 31;
            String message = this.getErrMsg();
            return result + (message != null ? message.hashCode() : 0);
        }

        @NotNull
        public String toString() {
            return "Loading(isNeedShowLoading=" + this.isNeedShowLoading + ", errCode=" + this.getErrCode() + ", errMsg=" + this.getErrMsg() + ")";
        }

        protected Loading() {
            super((R) null, 0, null,null);
        }

        public Loading(boolean isNeedShowLoading, int errCode, String errMsg) {
            super((R) null, errCode, errMsg,null);
            this.isNeedShowLoading = isNeedShowLoading;
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
    }
}
