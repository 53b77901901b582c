/*
 * Retrofit calls for adding children to a class and for fetching script items, with their Gson
 * bodies. addChild here posts classid and a List of child strings to the child/add path and gets
 * back EntityService.EntityInfo records. EntityService.addChild instead posts an array to
 * child/v2/add and gets AddChildItem values.
 */
package com.soldelix.tonot.common.network;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface IManageService {
    class addChildRequest {
        @SerializedName("classid")
        public String classid;

        @SerializedName("children")
        public List<String> children;

        public addChildRequest(String classid, List<String> children) {
            this.classid = classid;
            this.children = children;
        }
    }
    /**
     * data stays null when the reply omits it; the lower-case class names are as declared.
     */
    class addChildResponse extends BaseResponse {
        @SerializedName("data")
        public List<EntityService.EntityInfo> data;
    }
    class WordBankResponseItem {
        @SerializedName("scriptId")
        public String scriptId;
        @SerializedName("script")
        public String script;
        @SerializedName("tagId")
        public String tagId;
        @SerializedName("tagName")
        public String tagName;
    }
    class ScriptResponse extends BaseResponse {
        @SerializedName("version")
        public int version;
        @SerializedName("data")
        public List<WordBankResponseItem> data;
    }
    /**
     * The version goes out under key v, while the reply returns a version under key version. The
     * reply also carries a list of items, each pairing a script with its tag id and tag name.
     */
    class ScriptRequest {
        @SerializedName("v")
        public int version;
        public ScriptRequest(int version) {
            this.version = version;
        }
    }
    @POST("/v2/manage/child/add")
    Observable<addChildResponse> addChild(@Body addChildRequest request);

    @POST("/v1/queryscript")
    Observable<ScriptResponse> queryScript(@Body ScriptRequest request);
}
