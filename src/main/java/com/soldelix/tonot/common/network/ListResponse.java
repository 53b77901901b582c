package com.soldelix.tonot.common.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A server reply whose payload is a list.
 */
public class ListResponse<T> extends BaseResponse {
    @SerializedName("data")
    public List<T> data;

    public List<T> getData() {
        return data;
    }
}
