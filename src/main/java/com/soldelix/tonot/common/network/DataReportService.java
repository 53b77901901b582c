/*
 * Retrofit calls for a task report. Both calls POST the same single-field request; one returns
 * three summary counts, and the other returns a list response of per-entry records.
 */
package com.soldelix.tonot.common.network;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface DataReportService {
    class DataReportRequest {
        @SerializedName("c")
        public String c;
        public DataReportRequest(String c) {
            this.c = c;
        }
    }
    /**
     * Each count stays 0 when its key is absent from the reply.
     */
    class DataReportResponse extends BaseResponse {
        @SerializedName("childNotPublishedWeekly")
        public int childNotPublishedWeekly;
        @SerializedName("albumUnfinished")
        public int albumUnfinished;
        @SerializedName("parentNotInvited")
        public int parentNotInvited;
    }
    /**
     * Extends BaseResponse but is used as the element type of ListResponse, so each element can
     * also carry its own errcode.
     */
    class DataReportListResponse extends BaseResponse {
        @SerializedName("cid")
        public String cid;
        @SerializedName("cn")
        public String cn;
        @SerializedName("mpw")
        public int mpw;
        @SerializedName("pc")
        public int pc;
    }
    @POST("/v1/querytaskbrief")
    Observable<DataReportResponse> getDataReport(@Body DataReportRequest request);

    @POST("/v1/querytaskdetail")
    Observable<ListResponse<DataReportListResponse>> getDataReportList(@Body DataReportRequest request);
}
