/*
 * Declares Retrofit endpoints for effect packs, art effects and effect logos, with their request
 * bodies and response wrappers. Both code-based requests serialize to the same JSON shape, an
 * object with key c, and each response exposes the server's data array. Two calls return RxJava
 * Observables, while queryArtEffects is a Kotlin suspend function as seen from Java.
 */
package com.soldelix.bizgroup.network;

import com.google.gson.annotations.SerializedName;
import com.soldelix.bizgroup.model.EffectItem;
import com.soldelix.bizgroup.model.EffectLogoItem;
import com.soldelix.bizgroup.model.PosterFrameItem;
import com.soldelix.tonot.common.network.BaseResponse;

import io.reactivex.Observable;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import retrofit2.http.POST;

public interface EffectService {

    public static final class QueryPosterFrameResponse extends BaseResponse {
        @SerializedName("data")
        private List<? extends PosterFrameItem> posterFrames;

        /**
         * Unchecked cast of the wildcard list with no copy; the result is null when the response
         * had no data field.
         */
        public final List<PosterFrameItem> getData() {
            return (List<PosterFrameItem>) this.posterFrames;
        }
    }

    public static final class QueryEffectResponse extends BaseResponse {
        @SerializedName("data")
        public List<? extends EffectItem> effectItems;
    }

    public static final class QueryLogoResponse extends BaseResponse {
        @SerializedName("data")
        public List<? extends EffectLogoItem> logoItems;
    }

    public static final class ArtEffectQueryRequest {
        @SerializedName("c")
        private int code;

        public ArtEffectQueryRequest(int code) {
            this.code = code;
        }
    }

    public static final class EffectPackRequest {
        @SerializedName("c")
        private int code;

        public EffectPackRequest(int code) {
            this.code = code;
        }
    }

    public static final class EffectLogoRequest {
        @SerializedName("sid")
        private String sessionId;

        public EffectLogoRequest(String sid) {
            // A null sid throws at once instead of being sent as a missing key.
            Intrinsics.checkNotNullParameter(sid, "sid");
            this.sessionId = sid;
        }
    }

    @POST("/v1/queryeffectpack")
    Observable<QueryEffectResponse> queryEffectPack(@retrofit2.http.Body ArtEffectQueryRequest effectPackRequest);

    /**
     * Taking a Continuation and returning Object follows the Kotlin suspend convention, where the
     * result is either the response or a suspension marker.
     */
    @POST("/v1/queryarteffects")
    Object queryArtEffects(@retrofit2.http.Body EffectPackRequest artEffectQueryRequest, Continuation<? super QueryPosterFrameResponse> continuation);

    @POST("/v1/queryeffectlogo")
    Observable<QueryLogoResponse> queryEffectLogo(@retrofit2.http.Body EffectLogoRequest effectLogoRequest);
}
