/*
 * Declares the grow-album HTTP API for Retrofit. Each method POSTs one body object to a fixed path
 * and returns an RxJava Observable of the parsed response, and the call runs only when that
 * Observable is subscribed. The nested final classes are the request bodies plus one response
 * type. Their fields carry Gson @SerializedName keys, so the names sent differ from the Java field
 * names. The bodies follow Kotlin data-class rules: non-null constructor parameters are checked
 * with Intrinsics.checkNotNullParameter, which throws on null, equals compares every field with
 * the null-safe Intrinsics.areEqual, and hashCode folds the fields with multiplier 31.
 */
package com.soldelix.growalbum.net;

import com.google.gson.annotations.SerializedName;
import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.growalbum.model.QueryOrderItem;
import com.soldelix.growalbum.model.QueryTemplatItem;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.ListResponse;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import retrofit2.http.POST;

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path segment the base URL carries.
 */
public interface IGrowAlbumService {

    /**
     * Sends the ids collection under key ids and gets back a ListResponse of AlbumItem.
     */
    @POST("/v1/galbum/querytemplatebyorders")
    io.reactivex.Observable<ListResponse<AlbumItem>> queryTemplateByOrders(@retrofit2.http.Body QueryAlbumZipItem item);

    /**
     * The result elements are QueryTemplatItem.LlOrBlItem, the same type the templates query
     * nests, so each returned layout can be fetched with its startDownload.
     */
    @POST("/v2/galbum/querylayouts")
    io.reactivex.Observable<ListResponse<QueryTemplatItem.LlOrBlItem>> queryLayouts(@retrofit2.http.Body QueryLayoutRequest item);

    /**
     * The body carries only a count under key count; the reply is a ListResponse of strings.
     */
    @POST("/v1/galbum/createalbumid")
    io.reactivex.Observable<ListResponse<String>> createAlbumId(@retrofit2.http.Body QueryAlbum query);

    /**
     * Sends class id, optional state and optional type as keys c, s and t. Null boxed values reach
     * the serializer as null rather than as 0.
     */
    @POST("/v1/galbum/queryalbumorders")
    io.reactivex.Observable<ListResponse<QueryOrderItem>> queryAlbumOrders(@retrofit2.http.Body QueryAlbumOrders query);

    /**
     * submitAlbums and auditAlbums share the SubmitAlbumsItem body and the plain BaseResponse
     * reply, and differ only in path.
     */
    @POST("/v1/galbum/submitalbums")
    io.reactivex.Observable<BaseResponse> submitAlbums(@retrofit2.http.Body SubmitAlbumsItem request);

    @POST("/v1/galbum/auditalbums")
    io.reactivex.Observable<BaseResponse> auditAlbums(@retrofit2.http.Body SubmitAlbumsItem request);

    /**
     * The RevokeAuditItem body uses the same c, o and ch keys as SubmitAlbumsItem, but its
     * constructor takes class id first.
     */
    @POST("/v1/galbum/revokeaudit")
    io.reactivex.Observable<BaseResponse> revokeAudit(@retrofit2.http.Body RevokeAuditItem request);

    /**
     * Unlike queryAlbumOrders, this body adds a required preOrderId under key p, and its type is a
     * primitive int that is always sent.
     */
    @POST("/v3/galbum/queryorders")
    io.reactivex.Observable<ListResponse<QueryOrderItem>> queryOrders(@retrofit2.http.Body QueryOrderRequest query);

    /**
     * The reply type is QueryTemplatItem directly rather than a ListResponse, because
     * QueryTemplatItem extends BaseResponse itself.
     */
    @POST("/v3/page/querytemplates")
    io.reactivex.Observable<QueryTemplatItem> queryTemplates(@retrofit2.http.Body QueryTemplateData request);

    /**
     * Extends BaseResponse with one albumId field bound to the key aid.
     */
    final class SaveAlbumPackageResponse extends BaseResponse {
        @SerializedName("aid")
        private String albumId;
    }

    final class QueryAlbumZipItem {

        @SerializedName("ids")
        private final Collection<String> ids;

        /**
         * A null ids throws; an empty collection is accepted. The collection is stored by
         * reference, so later changes to it show up in the request body, equals and hashCode.
         */
        public QueryAlbumZipItem(Collection<String> ids) {
            Intrinsics.checkNotNullParameter(ids, "ids");
            this.ids = ids;
        }

        /**
         * True for the same instance, or for another QueryAlbumZipItem whose ids equal this one by
         * the collection's own equals. A List and a Set holding the same strings therefore
         * normally compare unequal.
         */
        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof QueryAlbumZipItem) {
                    QueryAlbumZipItem that = (QueryAlbumZipItem) other;
                    if (Intrinsics.areEqual(this.ids, that.ids)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Uses the collection's own hash, or 0 if ids is null.
         */
        @Override
        public int hashCode() {
            Collection<String> value = this.ids;
            return (value != null ? value.hashCode() : 0);
        }

        @Override
        public String toString() {
            return "QueryAlbumZipItem(ids=" + this.ids + ")";
        }
    }

    final class QueryLayoutRequest {

        @SerializedName("at")
        private final int type;

        @SerializedName("ma")
        private final String material;

        @SerializedName("sz")
        private final String size;

        /**
         * Boxed so the default-argument constructor can pass null, unlike type, which is always a
         * concrete int.
         */
        @SerializedName("l")
        private final Integer location;

        // Default-arguments constructor: each set bit in the mask replaces that argument with null
        public QueryLayoutRequest(int type, String material, String size, Integer location, int i, DefaultConstructorMarker defaultConstructorMarker) {
            // Example: a mask of 6 (2|4) nulls material and size and keeps location. A mask of 14
            // leaves only type. Bit value 1 is never tested, so type always passes through, and
            // the marker argument is ignored.
            this(type, (i & 2) != 0 ? null : material, (i & 4) != 0 ? null : size, (i & 8) != 0 ? null : location);
        }

        /**
         * Only type is primitive; material, size and location are stored without null checks,
         * unlike the required parameters of the other bodies here.
         */
        public QueryLayoutRequest(int type, String material, String size, Integer location) {
            this.type = type;
            this.material = material;
            this.size = size;
            this.location = location;
        }

        /**
         * type is compared with ==, and the three reference fields with Intrinsics.areEqual, so
         * two nulls count as equal.
         */
        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof QueryLayoutRequest) {
                    QueryLayoutRequest that = (QueryLayoutRequest) other;
                    if ((this.type == that.type) && Intrinsics.areEqual(this.material, that.material)
                            && Intrinsics.areEqual(this.size, that.size) && Intrinsics.areEqual(this.location, that.location)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Computes ((type*31 + h(material))*31 + h(size))*31 + h(location), where null counts
            // as 0. For example, type 1 with all three fields null gives 31, then 961, then 29791.
            int result = this.type * 31;
            String value = this.material;
            int valueHash = (value != null 
                    ? value.hashCode() 
                    : 0);

            result = (result + valueHash) * 31;
            String value2 = this.size;
            valueHash = (value2 != null 
                    ? value2.hashCode() 
                    : 0);

            int locationHash = (result + valueHash) * 31;
            Integer value3 = this.location;

            return locationHash + (value3 != null 
                    ? value3.hashCode() 
                    : 0);
        }

        /**
         * Labels material as ma, the key it is sent under, while the other fields use their Java
         * names.
         */
        @Override
        public String toString() {
            return "QuerylayoutRequest(type=" + this.type + ", ma=" + this.material + ", size=" + this.size + ", location=" + this.location + ")";
        }
    }

    final class QueryAlbum {
        @SerializedName("count")
        private final int count;

        /**
         * Any int is stored as given, including 0 and negative counts.
         */
        public QueryAlbum(int i) {
            this.count = i;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof QueryAlbum) {
                    QueryAlbum that = (QueryAlbum) other;
                    if (this.count == that.count) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // The hash is just the count, so count 5 hashes to 5, the same as
            // Integer.valueOf(5).hashCode().
            return this.count;
        }

        @Override
        public String toString() {
            return "QueryAlbum(count=" + this.count + ")";
        }
    }

    final class QueryAlbumOrders {

        @SerializedName("c")
        private final String classId;

        /**
         * state and type are boxed and unchecked, so either may be null; only classId is required.
         */
        @SerializedName("s")
        private final Integer state;

        @SerializedName("t")
        private final Integer type;

        public QueryAlbumOrders(String classId, Integer state, Integer type) {
            Intrinsics.checkNotNullParameter(classId, "classId");
            this.classId = classId;
            this.state = state;
            this.type = type;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof QueryAlbumOrders) {
                    QueryAlbumOrders that = (QueryAlbumOrders) other;
                    if (Intrinsics.areEqual(this.classId, that.classId)
                            && Intrinsics.areEqual(this.state, that.state)
                            && Intrinsics.areEqual(this.type, that.type)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Computes (h(classId)*31 + h(state))*31 + h(type), where null counts as 0. For example,
         * classId "a" (hash 97), state null and type 1 give 97*31 = 3007, then 3007*31 + 1 =
         * 93218.
         */
        @Override
        public int hashCode() {
            String value = this.classId;

            int result = (value != null 
                    ? value.hashCode() 
                    : 0);

            int stateHash = (result * 31);
            Integer value2 = this.state;
            int stateHash2 = (stateHash + (value2 != null
                    ? value2.hashCode()
                    : 0)) * 31;

            Integer value3 = this.type;
            return stateHash2 + (value3 != null 
                    ? value3.hashCode() 
                    : 0);
        }

        @Override
        public String toString() {
            return "QueryAlbumOrders(classId=" + this.classId + ", state=" + this.state + ", type=" + this.type + ")";
        }
    }

    final class SubmitAlbumsItem {
        @SerializedName("o")
        private final Collection<String> orderIds;

        @SerializedName("c")
        private final String classId;

        @SerializedName("ch")
        private final Collection<String> childIds;

        /**
         * All three collections and strings are required. The third null check reports the name
         * childId, and the collections are kept by reference rather than copied.
         */
        public SubmitAlbumsItem(Collection<String> orderIds, String classId, Collection<String> collection) {
            Intrinsics.checkNotNullParameter(orderIds, "orderIds");
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intrinsics.checkNotNullParameter(collection, "childId");
            this.orderIds = orderIds;
            this.classId = classId;
            this.childIds = collection;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof SubmitAlbumsItem) {
                    SubmitAlbumsItem that = (SubmitAlbumsItem) other;
                    // Collections compare by their own equals, so reordering the ids changes
                    // equality for lists but not for sets.
                    if (Intrinsics.areEqual(this.orderIds, that.orderIds)
                            && Intrinsics.areEqual(this.classId, that.classId)
                            && Intrinsics.areEqual(this.childIds, that.childIds)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds orderIds, classId and childIds in that order with multiplier 31, where null
            // counts as 0, matching the fields equals compares.
            Collection<String> value = this.orderIds;

            int result = (value != null 
                    ? value.hashCode() 
                    : 0);

            int classIdHash = (result * 31);
            String value2 = this.classId;
            int classIdHash2 = (classIdHash + (value2 != null
                    ? value2.hashCode()
                    : 0)) * 31;

            Collection<String> value3 = this.childIds;
            return classIdHash2 + (value3 != null 
                    ? value3.hashCode() 
                    : 0);
        }

        @Override
        public String toString() {
            return "SubmitAlbumsItem(orderIds=" + this.orderIds + ", classId=" + this.classId + ", childId=" + this.childIds + ")";
        }
    }

    final class RevokeAuditItem {

        @SerializedName("c")
        private final String classId;

        @SerializedName("o")
        private final ArrayList<String> orderList;

        @SerializedName("ch")
        private final ArrayList<String> childList;

        /**
         * Argument order is classId, orderList, childList, which differs from SubmitAlbumsItem's
         * order although both bodies use keys c, o and ch.
         */
        public RevokeAuditItem(String classId, ArrayList<String> orderList, ArrayList<String> childList) {
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intrinsics.checkNotNullParameter(orderList, "orderList");
            Intrinsics.checkNotNullParameter(childList, "childList");
            this.classId = classId;
            this.orderList = orderList;
            this.childList = childList;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                // ArrayList equality is element-by-element and in order, so the same ids in a
                // different order make two requests unequal.
                if (other instanceof RevokeAuditItem) {
                    RevokeAuditItem that = (RevokeAuditItem) other;
                    if (Intrinsics.areEqual(this.classId, that.classId)
                            && Intrinsics.areEqual(this.orderList, that.orderList)
                            && Intrinsics.areEqual(this.childList, that.childList)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Example: classId "a" (hash 97) with two empty lists, each of which hashes to 1:
            // 97*31 = 3007, then (3007+1)*31 = 93248, then 93248 + 1 = 93249.
            String value = this.classId;

            int result = (value != null 
                    ? value.hashCode() 
                    : 0);

            int orderListHash = (result * 31);
            ArrayList<String> value2 = this.orderList;
            int orderListHash2 = (orderListHash + (value2 != null
                    ? value2.hashCode()
                    : 0)) * 31;

            ArrayList<String> value3 = this.childList;
            return orderListHash2 + (value3 != null
                    ? value3.hashCode() 
                    : 0);
        }

        @Override
        public String toString() {
            return "RevokeAuditItem(classId=" + this.classId + ", orderList=" + this.orderList + ", childList=" + this.childList + ")";
        }
    }

    final class QueryOrderRequest {

        @SerializedName("c")
        private final String classId;

        @SerializedName("p")
        private final String preOrderId;

        @SerializedName("s")
        private final Integer state;

        @SerializedName("t")
        private final int type;

        /**
         * classId and preOrderId must be non-null, though either may be empty. state may be null,
         * and type is always a concrete int.
         */
        public QueryOrderRequest(String classId, String preOrderId, Integer state, int type) {
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intrinsics.checkNotNullParameter(preOrderId, "preOrderId");
            this.classId = classId;
            this.preOrderId = preOrderId;
            this.state = state;
            this.type = type;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof QueryOrderRequest) {
                    QueryOrderRequest that = (QueryOrderRequest) other;
                    if (Intrinsics.areEqual(this.classId, that.classId)
                            && Intrinsics.areEqual(this.preOrderId, that.preOrderId)
                            && Intrinsics.areEqual(this.state, that.state)
                            && this.type == that.type) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Computes ((h(classId)*31 + h(preOrderId))*31 + h(state))*31 + type. type is added last
         * without its own multiplier, and null counts as 0.
         */
        @Override
        public int hashCode() {
            String value = this.classId;

            int result = (value != null 
                    ? value.hashCode() 
                    : 0);

            int preOrderIdHash = (result * 31);
            String value2 = this.preOrderId;
            int preOrderIdHash2 = (preOrderIdHash + (value2 != null
                    ? value2.hashCode()
                    : 0)) * 31;

            Integer value3 = this.state;
            return ((preOrderIdHash2 + (value3
                    != null ? value3.hashCode() : 0)) * 31) + this.type;
        }

        @Override
        public String toString() {
            return "QueryOrder(classId=" + this.classId + ", preOrderId=" + this.preOrderId + ", state=" + this.state + ", type=" + this.type + ")";
        }
    }


    final class QueryTemplateData {
        /**
         * The fields are not final, unlike the other bodies, but this class offers no setters, so
         * they change only by reflection.
         */
        @SerializedName("ll")
        private List<LayoutOrBgData> layoutList;

        @SerializedName("bl")
        private List<LayoutOrBgData> blockList;

        @SerializedName("fl")
        private List<String> fontList;

        /**
         * Only bl is null-checked. layoutList and fontList may be null, and they are stored as
         * given.
         */
        public QueryTemplateData(List<LayoutOrBgData> layoutList, List<LayoutOrBgData> bl, List<String> fontList) {
            Intrinsics.checkNotNullParameter(bl, "bl");
            this.layoutList = layoutList;
            this.blockList = bl;
            this.fontList = fontList;
        }

        /**
         * Returns the stored list itself, so mutating the result changes this body and its hash.
         */
        public final List<LayoutOrBgData> getBlockList() {
            return this.blockList;
        }

        public final List<LayoutOrBgData> getLayoutList() {
            return this.layoutList;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof QueryTemplateData) {
                    QueryTemplateData that = (QueryTemplateData) other;
                    if (Intrinsics.areEqual(this.layoutList, that.layoutList)
                            && Intrinsics.areEqual(this.blockList, that.blockList)
                            && Intrinsics.areEqual(this.fontList, that.fontList)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Folds layoutList, blockList and fontList in that order with multiplier 31, where
            // null counts as 0. For example, a null layoutList and an empty bl and fontList give
            // 0, then (0+1)*31 = 31, then 31 + 1 = 32.
            List<LayoutOrBgData> value = this.layoutList;

            int result = (value != null 
                    ? value.hashCode() 
                    : 0);

            int blockListHash = (result * 31);
            List<LayoutOrBgData> value2 = this.blockList;
            int blockListHash2 = (blockListHash + (value2 != null
                    ? value2.hashCode()
                    : 0)) * 31;

            List<String> value3 = this.fontList;
            return blockListHash2 + (value3 != null 
                    ? value3.hashCode() 
                    : 0);
        }

        @Override
        public String toString() {
            return "QueryTemplateData(ll=" + this.layoutList + ", bl=" + this.blockList + ", fl=" + this.fontList + ")";
        }
    }

    final class LayoutOrBgData {

        @SerializedName("id")
        private final String id;

        @SerializedName("v")
        private final int version;

        /**
         * id is required, and version is sent under key v.
         */
        public LayoutOrBgData(String id, int version) {
            Intrinsics.checkNotNullParameter(id, "id");
            this.id = id;
            this.version = version;
        }

        @Override
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof LayoutOrBgData) {
                    // Equal only when both id and version match, so the same id at two versions
                    // gives two distinct entries in a set.
                    LayoutOrBgData that = (LayoutOrBgData) other;
                    if (Intrinsics.areEqual(this.id, that.id)
                            && this.version == that.version) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Computes h(id)*31 + version. For example, id "a" (hash 97) at version 2 gives 97*31
            // + 2 = 3009.
            String value = this.id;

            return (((value != null 
                    ? value.hashCode() 
                    : 0) * 31) + this.version);
        }

        @Override
        public String toString() {
            return "LayoutOrBgData(id=" + this.id + ", v=" + this.version + ")";
        }
    }
}
