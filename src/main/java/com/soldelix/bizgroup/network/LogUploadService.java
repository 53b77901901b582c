/*
 * Declares Retrofit calls that fetch an OssTokenResponse and that request and send log upload info
 * as raw RequestBody payloads; each returns a Call that the caller must execute or enqueue.
 */
package com.soldelix.bizgroup.network;

import com.soldelix.bizgroup.model.OssTokenResponse;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.POST;

public interface LogUploadService {
    @POST("/v1/generateststoken")
    Call<OssTokenResponse> generateStsToken();

    @POST("/v1/requestuploadloginfo")
    Call<TimelineService.UploadInfoResponse> requestUploadLogInfo(@retrofit2.http.Body RequestBody body);

    @POST("/v1/uploadloginfo")
    Call<BaseResponse> uploadLogInfo(@retrofit2.http.Body RequestBody body);
}
