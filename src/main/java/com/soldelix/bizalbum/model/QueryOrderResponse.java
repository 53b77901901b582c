/*
 * Gson response for an order query that adds, under short keys, an order list, spec and goods ids,
 * a pay flag, a creator and a union order id to BaseResponse; only pay can be changed afterwards.
 */
package com.soldelix.bizalbum.model;

import com.google.gson.annotations.SerializedName;
import com.soldelix.tonot.common.network.BaseResponse;

import album.api.OrderItem;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class QueryOrderResponse extends BaseResponse {

    @SerializedName("data")
    private final List<OrderItem> data;

    @SerializedName("si")
    private int specId;

    @SerializedName("gi")
    private long goodsId;

    @SerializedName("pay")
    private boolean pay;

    @SerializedName("c")
    private final String creator;

    @SerializedName("u")
    private final String unionOrderId;

    /**
     * Gson calls this constructor, so absent keys give "" strings and an empty list; Kotlin's
     * emptyList is read-only, and adding to it throws UnsupportedOperationException.
     */
    public QueryOrderResponse() {
        this.unionOrderId = "";
        this.creator = "";
        this.data = CollectionsKt.emptyList();
    }

    public final String getCreator() {
        return this.creator;
    }

    public final List<OrderItem> getData() {
        return this.data;
    }

    public final long getGoodsId() {
        return this.goodsId;
    }

    public final boolean getPay() {
        return this.pay;
    }

    public final int getSpecId() {
        return this.specId;
    }

    public final String getUnionOrderId() {
        return this.unionOrderId;
    }

    public final void setPay(boolean pay) {
        this.pay = pay;
    }
}
