/*
 * Asks the app server to sign a request for a cloud API host. The client sends the host, service,
 * algorithm name and a string payload map. The reply's data carries an authorization value and a
 * timestamp. Fields are private and are set only by the constructor or by Gson, which writes
 * private fields reflectively, so callers read values only through the getters.
 */
package com.soldelix.tonot.common.network;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IThirdService {

    class TencentSignResponse extends BaseResponse {
        public static class Item{
            @SerializedName("timestamp")
            private String timeStamp;
            @SerializedName("authorization")
            private String authorization;

            public String getAuthorization() {
                return authorization;
            }

            public String getTimeStamp() {
                return timeStamp;
            }
        }
        @SerializedName("data")
        private Item data;

        /**
         * Returns null when the reply has no data key, so check errCode before use.
         */
        public Item getData() {
            return data;
        }
    }

    class TencentSignRequest {
        @SerializedName("host")
        private String host;

        @SerializedName("service")
        private String service;

        @SerializedName("algorithm")
        private String algorithm;

        @SerializedName("payload")
        private Map<String, String> payload;

        public TencentSignRequest(String host, String service, String algorithm, Map<String, String> payload) {
            this.host = host;
            this.service = service;
            this.algorithm = algorithm;
            this.payload = payload;
        }
    }

    @POST("/v1/third/tencent/sign")
    Observable<TencentSignResponse> getSign(@Body TencentSignRequest request);

    /**
     * Host strings for the host field; ALGORITHM names the signing scheme sent as algorithm.
     */
    String OCR_HOST = "ocr.tencentcloudapi.com";
    String NLP_HOST = "nlp.tencentcloudapi.com";

    String ALGORITHM = "TC3-HMAC-SHA256";
}
