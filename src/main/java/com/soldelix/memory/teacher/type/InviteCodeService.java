/*
 * Declares a Retrofit POST endpoint that sends a nickname and invite code and emits the reply as
 * an RxJava Observable, with Gson mapping each field to the JSON key named in its annotation.
 */
package com.soldelix.memory.teacher.type;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.LoginResponse;

import io.reactivex.Observable;

import retrofit2.http.POST;

public interface InviteCodeService{
    @POST("/v2/manage/invite/teacher/verify")
    Observable<InviteCodeResponse> verifyInviteCode(@retrofit2.http.Body InviteCodeRequest request);

    class InviteCodeRequest {

        @SerializedName("nickname")
        public String nickname;

        @SerializedName("invitecode")
        public String inviteCode;

    }

    /**
     * Adds the login payload, read from the "data" key, to the fields inherited from BaseResponse.
     */
    class InviteCodeResponse extends BaseResponse {

        @SerializedName("data")
        public LoginResponse loginResponse;

    }

    class InviteResponse extends BaseResponse {

        @SerializedName("invitecode")
        public String inviteCode;

    }

}
