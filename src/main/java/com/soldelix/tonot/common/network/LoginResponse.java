/*
 * Login reply holding the user id, tokens, nickname, avatar URL, following and operable id sets,
 * roles and two int flags, plus errcode from BaseResponse.
 */
package com.soldelix.tonot.common.network;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class LoginResponse extends BaseResponse {
    @SerializedName("uid")
    public String userId;

    @SerializedName("logtoken")
    public String logToken;

    @SerializedName("nickname")
    public String nickname;

    @SerializedName("headimgurl")
    public String headImageUrl;

    @SerializedName("token")
    public String token;

    /**
     * Gson builds this class through its implicit no-arg constructor, so these initializers leave
     * empty collections when a key is absent. The HashSet fields drop duplicate ids.
     */
    @SerializedName("following")
    public HashSet<String> followingSet = new HashSet<>();

    @SerializedName("operatable")
    public HashSet<String> operatableSet = new HashSet<>();

    @SerializedName("roles")
    public List<String> rolesSet = new ArrayList<>();

    @SerializedName("ontrial")
    public int ontrial;

    @SerializedName("type")
    public int type;
}
