/*
 * Declares a Retrofit service of album endpoints. Each method is a POST whose JSON body is one of
 * the nested request classes, and whose reply arrives as an RxJava Observable wrapping a list, a
 * base response or a dedicated response type. Callers build a request object, pass it to the
 * matching method and subscribe, and the request is sent only on subscription. The request classes
 * keep their values in final fields, and their constructors reject null for required reference
 * parameters. Every nested class compares, hashes and prints all of its fields, and short
 * @SerializedName keys fix the wire names, so renaming a Java field leaves the JSON unchanged.
 */
package album.api;

import com.google.gson.annotations.SerializedName;
import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.AlbumProgressItem;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.bizalbum.model.QueryOrderResponse;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.ListResponse;

import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;

import retrofit2.http.POST;

/**
 * Paths begin with a slash, so Retrofit resolves each one against the host of the base URL and
 * replaces any path the base URL carries. Several endpoints share a body type: auditAlbums and
 * submitAlbums both take SubmitAlbumsItem, and both history queries take QueryHistoryItem.
 */
public interface AlbumApi {
    /**
     * 按 id 请求相册模板
     */
    @POST("/v1/galbum/querytemplates")
    Observable<ListResponse<AlbumItem>> queryTemplates(
            @retrofit2.http.Body QueryTemplatesItem request
    );

    /**
     * Sends a QueryOrderItem under keys c, p, s and t, and parses each result row into OrderItem,
     * whose diff map holds DiffItem entries.
     */
    @POST("/v2/galbum/queryorders")
    Observable<ListResponse<OrderItem>> queryOrders(
            @retrofit2.http.Body QueryOrderItem request
    );

    /**
     * 查询学校订单信息 v3
     */
    @POST("/v3/galbum/queryschoolorders")
    Observable<ListResponse<AlbumProgressItem>> querySchoolOrders(
            @retrofit2.http.Body QuerySchoolOrderItem request
    );

    /**
     * Shares SubmitAlbumsItem with submitAlbums, so both calls send the same order ids, class id
     * and child ids; only the path differs, and the reply is a bare BaseResponse with no list.
     */
    @POST("/v1/galbum/auditalbums")
    Observable<BaseResponse> auditAlbums(
            @retrofit2.http.Body SubmitAlbumsItem request
    );

    /**
     * 提交上传相册信息
     */
    @POST("/v1/galbum/submitalbums")
    Observable<BaseResponse> submitAlbums(
            @retrofit2.http.Body SubmitAlbumsItem request
    );

    /**
     * Names go out under the single key n, so the server receives {"n": [...]} rather than a field
     * called names.
     */
    @POST("/v1/galbum/queryfonts")
    Observable<ListResponse<FontItem>> queryFonts(
            @retrofit2.http.Body QueryFontsItem queryFontsItem
    );


    /**
     * 查询自己的相册详情
     */
    @POST("/v1/psale/querymyalbumdetail")
    Observable<QueryOrderResponse> queryMyAlbumDetail(
            @retrofit2.http.Body QueryUniversityOrderDetailRequest request
    );


    /**
     * Takes the same body as queryHistory but posts to the v2 path, and the result is parsed into
     * the same HistoryItem list type.
     */
    @POST("/v2/galbum/queryhistory")
    Observable<ListResponse<HistoryItem>> queryHistoryByOrder(
            @retrofit2.http.Body QueryHistoryItem request
    );

    /**
     * 获取指定相册页的历史记录
     */
    @POST("/v1/galbum/queryhistory")
    Observable<ListResponse<HistoryItem>> queryHistory(
            @retrofit2.http.Body QueryHistoryItem request
    );



    /**
     * 按类型请求 H5 模板
     */
    @POST("/v1/galbum/querytemplates")
    Observable<ListResponse<AlbumItem>> queryH5Templates(
            @retrofit2.http.Body QueryH5TemplatesItem request
    );

    /**
     * 审核复制的相册页
     */
    @POST("/v1/galbum/auditcopypage")
    Observable<BaseResponse> auditCopyPage(
            @retrofit2.http.Body CopyPageRequest request
    );


    /**
     * The reply is parsed into ShareAlbumResponse rather than BaseResponse, so the only field
     * callers can read is code.
     */
    @POST("/v1/galbum/sharealbumpage")
    Observable<ShareAlbumResponse> sharePage(
            @retrofit2.http.Body ShareAlbumItem request
    );

    /**
     * Body for queryTemplates, serialized as {"ids": [...]}; queryH5Templates posts to the same
     * path with a different body shape, {"c": type}.
     */
    final class QueryTemplatesItem {

        /**
         * The collection is stored as given rather than copied, so changes the caller makes to it
         * afterwards show up in the sent JSON and in hashCode.
         */
        public QueryTemplatesItem(Collection<String> ids) {
            Intrinsics.checkNotNullParameter(ids, "ids");
            this.ids = ids;
        }

        public String toString() {
            return "QueryTemplatesItem(ids=" + this.ids + ")";
        }

        /**
         * Returns the collection's own hash, or 0 for a null field, so equal collections give
         * equal hashes and stay consistent with equals.
         */
        public int hashCode() {
            Collection<String> collection = this.ids;
            if (collection != null) {
                return collection.hashCode();
            }
            return 0;
        }

        /**
         * Checks identity first, then compares ids null-safely through Intrinsics.areEqual. For a
         * List the order of contents matters, for a Set it does not, and a List never equals a Set
         * holding the same strings.
         */
        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof QueryTemplatesItem) && Intrinsics.areEqual(this.ids, ((QueryTemplatesItem) obj).ids);
            }
            return true;
        }

        @SerializedName("ids")
        private final Collection<String> ids;
    }

    final class QueryOrderItem {

        /**
         * classId and preOrderId must be non-null, state is a boxed Integer that may be null, and
         * type is a primitive that is always sent. With Gson's default settings a null state is
         * omitted from the JSON.
         */
        public QueryOrderItem(String classId, String preOrderId, Integer state, int type) {
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intrinsics.checkNotNullParameter(preOrderId, "preOrderId");
            this.classId = classId;
            this.preOrderId = preOrderId;
            this.state = state;
            this.type = type;
        }

        public String toString() {
            return "QueryOrderItem(classId=" + this.classId + ", preOrderId=" + this.preOrderId + ", state=" + this.state + ", type=" + this.type + ")";
        }

        /**
         * Folds the fields in declaration order with multiplier 31, counting null as 0. With state
         * null and type 2 the result is ((h(classId)*31 + h(preOrderId))*31 + 0)*31 + 2, and int
         * overflow simply wraps.
         */
        public int hashCode() {
            String classId = this.classId;
            int i2 = 0;
            int hashCode = (classId != null ? classId.hashCode() : 0) * 31;
            String preOrderId = this.preOrderId;
            int hashCode2 = (hashCode + (preOrderId != null ? preOrderId.hashCode() : 0)) * 31;
            Integer state = this.state;
            if (state != null) {
                i2 = state.hashCode();
            }
            return ((hashCode2 + i2) * 31) + this.type;
        }

        /**
         * Equal only when both strings and the nullable state match through areEqual and the
         * primitive type matches with ==; a null state equals only another null state.
         */
        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof QueryOrderItem) {
                    QueryOrderItem queryOrderItem = (QueryOrderItem) obj;
                    if (Intrinsics.areEqual(this.classId, queryOrderItem.classId) && Intrinsics.areEqual(this.preOrderId, queryOrderItem.preOrderId) && Intrinsics.areEqual(this.state, queryOrderItem.state)) {
                        if (this.type == queryOrderItem.type) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Wire keys are single letters, and the same letter can mean different fields in different
         * classes. For example, s is state here but schoolId in QuerySchoolOrderItem, so check the
         * owning class before reusing a key.
         */
        @SerializedName("c")
        private final String classId;
        @SerializedName("p")
        private final String preOrderId;
        @SerializedName("s")
        private final Integer state;
        @SerializedName("t")
        private final int type;
    }

    /**
     * Body for querySchoolOrders; the id goes out under key s, giving {"s": "..."}.
     */
    final class QuerySchoolOrderItem {
        public QuerySchoolOrderItem(String schoolId) {
            Intrinsics.checkNotNullParameter(schoolId, "schoolId");
            this.schoolId = schoolId;
        }

        public String toString() {
            return "QuerySchoolOrderItem(schoolId=" + this.schoolId + ")";
        }

        public int hashCode() {
            String schoolId = this.schoolId;
            if (schoolId != null) {
                return schoolId.hashCode();
            }
            return 0;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof QuerySchoolOrderItem) && Intrinsics.areEqual(this.schoolId, ((QuerySchoolOrderItem) obj).schoolId);
            }
            return true;
        }

        @SerializedName("s")
        private final String schoolId;
    }

    /**
     * Body for both auditAlbums and submitAlbums. The two collections are stored without copying,
     * so mutating them after construction changes what is sent.
     */
    final class SubmitAlbumsItem {

        public SubmitAlbumsItem(Collection<String> orderIds, String classId, Collection<String> childId) {
            Intrinsics.checkNotNullParameter(orderIds, "orderIds");
            Intrinsics.checkNotNullParameter(classId, "classId");
            Intrinsics.checkNotNullParameter(childId, "childId");
            this.orderIds = orderIds;
            this.classId = classId;
            this.childId = childId;
        }

        public String toString() {
            return "SubmitAlbumsItem(orderIds=" + this.orderIds + ", classId=" + this.classId + ", childId=" + this.childId + ")";
        }

        /**
         * Computes (h(orderIds)*31 + h(classId))*31 + h(childId), so swapping the two collections
         * changes the result, just as equals compares each field by position.
         */
        public int hashCode() {
            Collection<String> collection = this.orderIds;
            int i = 0;
            int hashCode = (collection != null ? collection.hashCode() : 0) * 31;
            String classId = this.classId;
            int hashCode2 = (hashCode + (classId != null ? classId.hashCode() : 0)) * 31;
            Collection<String> collection2 = this.childId;
            if (collection2 != null) {
                i = collection2.hashCode();
            }
            return hashCode2 + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof SubmitAlbumsItem) {
                    SubmitAlbumsItem submitAlbumsItem = (SubmitAlbumsItem) obj;
                    if (Intrinsics.areEqual(this.orderIds, submitAlbumsItem.orderIds) && Intrinsics.areEqual(this.classId, submitAlbumsItem.classId) && Intrinsics.areEqual(this.childId, submitAlbumsItem.childId)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        /**
         * Uses keys o, c and ch; c and ch are distinct keys and both appear in the same JSON
         * object.
         */
        @SerializedName("o")
        private final Collection<String> orderIds;

        @SerializedName("c")
        private final String classId;

        @SerializedName("ch")
        private final Collection<String> childId;
    }

    final class QueryFontsItem {

        public QueryFontsItem(Collection<String> names) {
            Intrinsics.checkNotNullParameter(names, "names");
            this.names = names;
        }

        public String toString() {
            return "QueryFontsItem(names=" + this.names + ")";
        }

        public int hashCode() {
            Collection<String> collection = this.names;
            if (collection != null) {
                return collection.hashCode();
            }
            return 0;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof QueryFontsItem) && Intrinsics.areEqual(this.names, ((QueryFontsItem) obj).names);
            }
            return true;
        }

        @SerializedName("n")
        private final Collection<String> names;
    }

    /**
     * Body for queryMyAlbumDetail. unionOrderId is required, while state may be null and is then
     * left out under Gson's default null handling.
     */
    final class QueryUniversityOrderDetailRequest {

        public QueryUniversityOrderDetailRequest(String unionOrderId, Integer state) {
            Intrinsics.checkNotNullParameter(unionOrderId, "unionOrderId");
            this.unionOrderId = unionOrderId;
            this.state = state;
        }

        public String toString() {
            return "QueryUniversityOrderDetailRequest(unionOrderId=" + this.unionOrderId + ", state=" + this.state + ")";
        }

        /**
         * With state null the result is h(unionOrderId)*31 + 0. That is the same hash as state 0,
         * because Integer.hashCode returns its value, but equals still tells null and 0 apart.
         */
        public int hashCode() {
            String unionOrderId = this.unionOrderId;
            int i = 0;
            int hashCode = (unionOrderId != null ? unionOrderId.hashCode() : 0) * 31;
            Integer state = this.state;
            if (state != null) {
                i = state.hashCode();
            }
            return hashCode + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof QueryUniversityOrderDetailRequest) {
                    QueryUniversityOrderDetailRequest queryUniversityOrderDetailRequest = (QueryUniversityOrderDetailRequest) obj;
                    if (Intrinsics.areEqual(this.unionOrderId, queryUniversityOrderDetailRequest.unionOrderId) && Intrinsics.areEqual(this.state, queryUniversityOrderDetailRequest.state)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @SerializedName("u")
        private final String unionOrderId;
        @SerializedName("s")
        private final Integer state;
    }

    /**
     * Body shared by queryHistory and queryHistoryByOrder; all three ids are required and go out
     * under o, a and p.
     */
    final class QueryHistoryItem {

        public QueryHistoryItem(String orderId, String albumId, String pageId) {
            Intrinsics.checkNotNullParameter(orderId, "orderId");
            Intrinsics.checkNotNullParameter(albumId, "albumId");
            Intrinsics.checkNotNullParameter(pageId, "pageId");
            this.orderId = orderId;
            this.albumId = albumId;
            this.pageId = pageId;
        }

        public String toString() {
            return "QueryHistoryItem(orderId=" + this.orderId + ", albumId=" + this.albumId + ", pageId=" + this.pageId + ")";
        }

        public int hashCode() {
            String orderId = this.orderId;
            int i = 0;
            int hashCode = (orderId != null ? orderId.hashCode() : 0) * 31;
            String albumId = this.albumId;
            int hashCode2 = (hashCode + (albumId != null ? albumId.hashCode() : 0)) * 31;
            String pageId = this.pageId;
            if (pageId != null) {
                i = pageId.hashCode();
            }
            return hashCode2 + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof QueryHistoryItem) {
                    QueryHistoryItem queryHistoryItem = (QueryHistoryItem) obj;
                    if (Intrinsics.areEqual(this.orderId, queryHistoryItem.orderId) && Intrinsics.areEqual(this.albumId, queryHistoryItem.albumId) && Intrinsics.areEqual(this.pageId, queryHistoryItem.pageId)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @SerializedName("o")
        private final String orderId;
        @SerializedName("a")
        private final String albumId;
        @SerializedName("p")
        private final String pageId;
    }

    final class QueryH5TemplatesItem {

        /**
         * Needs no null check because type is a primitive; it is sent under key c.
         */
        public QueryH5TemplatesItem(int type) {
            this.type = type;
        }

        public String toString() {
            return "QueryH5TemplatesItem(type=" + this.type + ")";
        }

        /**
         * The hash is the type value itself, so type 5 hashes to 5.
         */
        public int hashCode() {
            return this.type;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof QueryH5TemplatesItem) && this.type == ((QueryH5TemplatesItem) obj).type;
            }
            return true;
        }

        /**
         * Key c here carries an int, while other request classes use c for a string id.
         */
        @SerializedName("c")
        private final int type;
    }

    /**
     * Body for auditCopyPage; the keys are oid and id, so diffId travels as id.
     */
    final class CopyPageRequest {

        public CopyPageRequest(String orderId, String diffId) {
            Intrinsics.checkNotNullParameter(orderId, "orderId");
            Intrinsics.checkNotNullParameter(diffId, "diffId");
            this.orderId = orderId;
            this.diffId = diffId;
        }

        public String toString() {
            return "CopyPageRequest(orderId=" + this.orderId + ", diffId=" + this.diffId + ")";
        }

        public int hashCode() {
            String orderId = this.orderId;
            int i = 0;
            int hashCode = (orderId != null ? orderId.hashCode() : 0) * 31;
            String diffId = this.diffId;
            if (diffId != null) {
                i = diffId.hashCode();
            }
            return hashCode + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof CopyPageRequest) {
                    CopyPageRequest copyPageRequest = (CopyPageRequest) obj;
                    if (Intrinsics.areEqual(this.orderId, copyPageRequest.orderId) && Intrinsics.areEqual(this.diffId, copyPageRequest.diffId)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @SerializedName("oid")
        private final String orderId;
        @SerializedName("id")
        private final String diffId;
    }

    final class ShareAlbumItem {

        /**
         * All four ids are required; userId is sent under c and pageId under p.
         */
        public ShareAlbumItem(String albumId, String orderId, String userId, String pageId) {
            Intrinsics.checkNotNullParameter(albumId, "albumId");
            Intrinsics.checkNotNullParameter(orderId, "orderId");
            Intrinsics.checkNotNullParameter(userId, "userId");
            Intrinsics.checkNotNullParameter(pageId, "pageId");
            this.albumId = albumId;
            this.orderId = orderId;
            this.userId = userId;
            this.pageId = pageId;
        }

        public String toString() {
            return "ShareAlbumItem(albumId=" + this.albumId + ", orderId=" + this.orderId + ", userId=" + this.userId + ", pageId=" + this.pageId + ")";
        }

        /**
         * Combines the four fields as ((h(albumId)*31 + h(orderId))*31 + h(userId))*31 +
         * h(pageId), so requests with equal values hash alike whatever the instance.
         */
        public int hashCode() {
            String albumId = this.albumId;
            int i = 0;
            int hashCode = (albumId != null ? albumId.hashCode() : 0) * 31;
            String orderId = this.orderId;
            int hashCode2 = (hashCode + (orderId != null ? orderId.hashCode() : 0)) * 31;
            String userId = this.userId;
            int hashCode3 = (hashCode2 + (userId != null ? userId.hashCode() : 0)) * 31;
            String pageId = this.pageId;
            if (pageId != null) {
                i = pageId.hashCode();
            }
            return hashCode3 + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof ShareAlbumItem) {
                    ShareAlbumItem shareAlbumItem = (ShareAlbumItem) obj;
                    if (Intrinsics.areEqual(this.albumId, shareAlbumItem.albumId) && Intrinsics.areEqual(this.orderId, shareAlbumItem.orderId) && Intrinsics.areEqual(this.userId, shareAlbumItem.userId) && Intrinsics.areEqual(this.pageId, shareAlbumItem.pageId)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @SerializedName("a")
        private final String albumId;
        @SerializedName("o")
        private final String orderId;
        @SerializedName("c")
        private final String userId;
        @SerializedName("p")
        private final String pageId;
    }

    /**
     * Gson fills this from the sharePage reply. It has no constructor of its own, and code stays
     * null when the reply lacks a code key.
     */
    final class ShareAlbumResponse {
        /**
         * Returns whatever Gson stored, which may be null.
         */
        public final String getCode() {
            return this.code;
        }

        public String toString() {
            return "ShareAlbumResponse(code=" + this.code + ")";
        }

        public int hashCode() {
            String code = this.code;
            if (code != null) {
                return code.hashCode();
            }
            return 0;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof ShareAlbumResponse) && Intrinsics.areEqual(this.code, ((ShareAlbumResponse) obj).code);
            }
            return true;
        }

        @SerializedName("code")
        private String code;
    }
}
