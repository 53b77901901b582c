/*
 * Declares Retrofit endpoints to delete, query and update face features, with paths resolved
 * relative to the base URL. Delete and query both send a FeatureIdsRequest, a JSON object whose u
 * key holds the id collection. Update sends a map of string keys to lists of UploadFeatureItem
 * under data, and the query response returns the same map shape. Delete and update yield a bare
 * BaseResponse.
 */
package com.soldelix.bizgroup.network;

import com.google.gson.annotations.SerializedName;
import com.soldelix.bizgroup.model.UploadFeatureItem;
import com.soldelix.tonot.common.network.BaseResponse;

import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import retrofit2.http.POST;

public interface IFaceService {

    public static final class QueryFaceResponse extends BaseResponse {
        @SerializedName("data")
        private Map<String, ? extends List<? extends UploadFeatureItem>> features;

        public final Map<String, List<UploadFeatureItem>> getFeatures() {
            // Casts through a raw Map to drop the wildcard types; the map is returned as is, and
            // it is null when the response carried no data.
            return (Map<String, List<UploadFeatureItem>>) (Map) this.features;
        }
    }

    public static final class FeatureIdsRequest {
        @SerializedName("u")
        private final Collection<String> ids;

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                // Two requests are equal when their id collections are equal, so the collection
                // type matters: a List and a Set holding the same ids are not equal.
                return (obj instanceof FeatureIdsRequest) && Intrinsics.areEqual(this.ids, ((FeatureIdsRequest) obj).ids);
            }
            return true;
        }

        @Override
        public int hashCode() {
            Collection<String> collection = this.ids;
            if (collection != null) {
                return collection.hashCode();
            }
            return 0;
        }

        @Override
        public String toString() {
            return "QueryFaceRequest(ids=" + this.ids + ")";
        }

        public FeatureIdsRequest(Collection<String> collection) {
            Intrinsics.checkNotNullParameter(collection, "ids");
            this.ids = collection;
        }
    }

    public static final class FeatureUpdateRequest {
        @SerializedName("data")
        private final Map<String, List<UploadFeatureItem>> features;

        @Override
        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof FeatureUpdateRequest) && Intrinsics.areEqual(this.features, ((FeatureUpdateRequest) obj).features);
            }
            return true;
        }

        @Override
        public int hashCode() {
            Map<String, List<UploadFeatureItem>> map = this.features;
            if (map != null) {
                return map.hashCode();
            }
            return 0;
        }

        @Override
        public String toString() {
            return "UpdateFaceRequest(data=" + this.features + ")";
        }

        /**
         * Accepts a wildcard-typed map and keeps it by reference after an unchecked cast, so later
         * changes by the caller alter what gets serialized.
         */
        public FeatureUpdateRequest(Map<String, ? extends List<? extends UploadFeatureItem>> map) {
            Intrinsics.checkNotNullParameter(map, "data");
            this.features = (Map<String, List<UploadFeatureItem>>) (Map) map;
        }
    }

    @POST("v1/face/feature/delete")
    Observable<BaseResponse> deleteFeature(@retrofit2.http.Body FeatureIdsRequest featureIdsRequest);

    @POST("v1/face/feature/query")
    Observable<QueryFaceResponse> queryFeature(@retrofit2.http.Body FeatureIdsRequest featureIdsRequest);

    @POST("v1/face/feature/update")
    Observable<BaseResponse> updateFeature(@retrofit2.http.Body FeatureUpdateRequest featureUpdateRequest);
}
