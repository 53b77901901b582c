/*
 * Retrofit interface with one POST call, taking no body, that returns an observable response
 * carrying the error code plus a data object of two string fields, s1 and s2.
 */
package com.soldelix.tonot.common.network;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import retrofit2.http.POST;

public interface AAIService {
    class AAISecreteResponse extends BaseResponse {

        public class Data {
            @SerializedName("s1")
            public String s1;

            @SerializedName(("s2"))
            public String s2;
        }

        @SerializedName("data")
        public Data data;
    }
    @POST("/v1/third/tencent/cred")
    Observable<AAISecreteResponse> getAAISecrete();
}
