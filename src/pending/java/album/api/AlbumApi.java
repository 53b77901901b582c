package album.api;

import com.google.gson.u.SerializedName;
import com.soldelix.bizalbum.model.AlbumItem;
import com.soldelix.bizalbum.model.AlbumProgressItem;
import com.soldelix.bizalbum.model.FontItem;
import com.soldelix.bizalbum.model.HistoryItem;
import com.soldelix.bizalbum.model.QueryOrderResponse;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.ListResponse;

import f.a.g_2;

import g.c0.d.Intrinsics;

import java.util.Collection;

import n.z.o;

/**
 * Request endpoints for albums, orders, fonts and history. Each takes one body object, and the
 * nested classes are those bodies plus one response. The JSON keys are short and some are reused
 * with a different meaning in different classes: "c" is a class id, a template type or a user id,
 * and "s" is a state or a school id. Check a key against its own class and never copy it by name.
 */
public interface AlbumApi {
    /**
     * 按 id 请求相册模板
     */
    @o("/v1/galbum/querytemplates")
    g_2<ListResponse<AlbumItem>> queryTemplates(
            @n.z.a QueryTemplatesItem request
    );

    /**
     * Uses the v2 path. The body is QueryOrderItem, whose state may be null while type always
     * carries a value.
     */
    @o("/v2/galbum/queryorders")
    g_2<ListResponse<OrderItem>> queryOrders(
            @n.z.a QueryOrderItem request
    );

    /**
     * 查询学校订单信息 v3
     */
    @o("/v3/galbum/queryschoolorders")
    g_2<ListResponse<AlbumProgressItem>> querySchoolOrders(
            @n.z.a QuerySchoolOrderItem request
    );

    /**
     * Takes the same body type as submitAlbums but uses a different path. Passing a
     * SubmitAlbumsItem to the wrong one of the two goes to the other endpoint with no type error.
     */
    @o("/v1/galbum/auditalbums")
    g_2<BaseResponse> auditAlbums(
            @n.z.a SubmitAlbumsItem request
    );

    /**
     * 提交上传相册信息
     */
    @o("/v1/galbum/submitalbums")
    g_2<BaseResponse> submitAlbums(
            @n.z.a SubmitAlbumsItem request
    );

    /**
     * Font names are sent under key "n", as set in QueryFontsItem.
     */
    @o("/v1/galbum/queryfonts")
    g_2<ListResponse<FontItem>> queryFonts(
            @n.z.a QueryFontsItem queryFontsItem
    );


    /**
     * 查询自己的相册详情
     */
    @o("/v1/psale/querymyalbumdetail")
    g_2<QueryOrderResponse> queryMyAlbumDetail(
            @n.z.a QueryUniversityOrderDetailRequest request
    );


    /**
     * Same body type and same result item type as queryHistory. Only the path version (v2 here, v1
     * there) tells the two calls apart.
     */
    @o("/v2/galbum/queryhistory")
    g_2<ListResponse<HistoryItem>> queryHistoryByOrder(
            @n.z.a QueryHistoryItem request
    );

    /**
     * 获取指定相册页的历史记录
     */
    @o("/v1/galbum/queryhistory")
    g_2<ListResponse<HistoryItem>> queryHistory(
            @n.z.a QueryHistoryItem request
    );



    /**
     * 按类型请求 H5 模板
     */
    @o("/v1/galbum/querytemplates")
    g_2<ListResponse<AlbumItem>> queryH5Templates(
            @n.z.a QueryH5TemplatesItem request
    );

    /**
     * 审核复制的相册页
     */
    @o("/v1/galbum/auditcopypage")
    g_2<BaseResponse> auditCopyPage(
            @n.z.a CopyPageRequest request
    );


    /**
     * The only call here whose response is neither a list nor BaseResponse. The result is read
     * through ShareAlbumResponse.getCode.
     */
    @o("/v1/galbum/sharealbumpage")
    g_2<ShareAlbumResponse> sharePage(
            @n.z.a ShareAlbumItem request
    );

    /**
     * Body for queryTemplates. The ids collection is kept by reference, so changing it after
     * construction changes what is sent and the hash. Equality follows the collection's own
     * contract, so a List and a Set holding the same ids are not equal.
     */
    final class QueryTemplatesItem {

        public QueryTemplatesItem(Collection<String> ids) {
            Intrinsics.e(ids, "ids");
            this.ids = ids;
        }

        public String toString() {
            return "QueryTemplatesItem(ids=" + this.ids + ")";
        }

        /**
         * A null collection hashes to 0.
         */
        public int hashCode() {
            Collection<String> collection = this.ids;
            if (collection != null) {
                return collection.hashCode();
            }
            return 0;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof QueryTemplatesItem) && Intrinsics.a(this.ids, ((QueryTemplatesItem) obj).ids);
            }
            return true;
        }

        @SerializedName("ids")
        private final Collection<String> ids;
    }

    /**
     * Body for queryOrders. state is the only boxed field and may be null, while type is primitive
     * and always has a value.
     */
    final class QueryOrderItem {

        public QueryOrderItem(String classId, String preOrderId, Integer state, int type) {
            Intrinsics.e(classId, "classId");
            Intrinsics.e(preOrderId, "preOrderId");
            this.classId = classId;
            this.preOrderId = preOrderId;
            this.state = state;
            this.type = type;
        }

        public String toString() {
            return "QueryOrderItem(classId=" + this.classId + ", preOrderId=" + this.preOrderId + ", state=" + this.state + ", type=" + this.type + ")";
        }

        /**
         * Combines the fields in the order classId, preOrderId, state, type with multiplier 31,
         * counting a null as 0. With all three objects null and type 2 the result is ((0 * 31 + 0)
         * * 31 + 0) * 31 + 2 = 2.
         */
        public int hashCode() {
            String str = this.classId;
            int i2 = 0;
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            String str2 = this.preOrderId;
            int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
            Integer num = this.state;
            if (num != null) {
                i2 = num.hashCode();
            }
            return ((hashCode2 + i2) * 31) + this.type;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof QueryOrderItem) {
                    QueryOrderItem queryOrderItem = (QueryOrderItem) obj;
                    if (Intrinsics.a(this.classId, queryOrderItem.classId) && Intrinsics.a(this.preOrderId, queryOrderItem.preOrderId) && Intrinsics.a(this.state, queryOrderItem.state)) {
                        if (this.type == queryOrderItem.type) {
                            return true;
                        }
                    }
                }
                return false;
            }
            return true;
        }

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
     * Body for querySchoolOrders. Its single field uses key "s", which holds a state in
     * QueryOrderItem.
     */
    final class QuerySchoolOrderItem {
        public QuerySchoolOrderItem(String schoolId) {
            Intrinsics.e(schoolId, "schoolId");
            this.schoolId = schoolId;
        }

        public String toString() {
            return "QuerySchoolOrderItem(schoolId=" + this.schoolId + ")";
        }

        public int hashCode() {
            String str = this.schoolId;
            if (str != null) {
                return str.hashCode();
            }
            return 0;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof QuerySchoolOrderItem) && Intrinsics.a(this.schoolId, ((QuerySchoolOrderItem) obj).schoolId);
            }
            return true;
        }

        @SerializedName("s")
        private final String schoolId;
    }

    /**
     * Shared body for auditAlbums and submitAlbums. Both id collections are kept by reference, so
     * mutating one after construction changes the request and the hash.
     */
    final class SubmitAlbumsItem {

        public SubmitAlbumsItem(Collection<String> orderIds, String classId, Collection<String> childId) {
            Intrinsics.e(orderIds, "orderIds");
            Intrinsics.e(classId, "classId");
            Intrinsics.e(childId, "childId");
            this.orderIds = orderIds;
            this.classId = classId;
            this.childId = childId;
        }

        public String toString() {
            return "SubmitAlbumsItem(orderIds=" + this.orderIds + ", classId=" + this.classId + ", childId=" + this.childId + ")";
        }

        /**
         * Combines orderIds, classId and childId in that order with multiplier 31, and a null
         * field adds 0.
         */
        public int hashCode() {
            Collection<String> collection = this.orderIds;
            int i = 0;
            int hashCode = (collection != null ? collection.hashCode() : 0) * 31;
            String str = this.classId;
            int hashCode2 = (hashCode + (str != null ? str.hashCode() : 0)) * 31;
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
                    if (Intrinsics.a(this.orderIds, submitAlbumsItem.orderIds) && Intrinsics.a(this.classId, submitAlbumsItem.classId) && Intrinsics.a(this.childId, submitAlbumsItem.childId)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @SerializedName("o")
        private final Collection<String> orderIds;

        @SerializedName("c")
        private final String classId;

        @SerializedName("ch")
        private final Collection<String> childId;
    }

    final class QueryFontsItem {

        public QueryFontsItem(Collection<String> names) {
            Intrinsics.e(names, "names");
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
                return (obj instanceof QueryFontsItem) && Intrinsics.a(this.names, ((QueryFontsItem) obj).names);
            }
            return true;
        }

        @SerializedName("n")
        private final Collection<String> names;
    }

    /**
     * Body for queryMyAlbumDetail. unionOrderId goes under "u" and the nullable state goes under
     * "s".
     */
    final class QueryUniversityOrderDetailRequest {

        public QueryUniversityOrderDetailRequest(String unionOrderId, Integer state) {
            Intrinsics.e(unionOrderId, "unionOrderId");
            this.unionOrderId = unionOrderId;
            this.state = state;
        }

        public String toString() {
            return "QueryUniversityOrderDetailRequest(unionOrderId=" + this.unionOrderId + ", state=" + this.state + ")";
        }

        public int hashCode() {
            String str = this.unionOrderId;
            int i = 0;
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            Integer num = this.state;
            if (num != null) {
                i = num.hashCode();
            }
            return hashCode + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof QueryUniversityOrderDetailRequest) {
                    QueryUniversityOrderDetailRequest queryUniversityOrderDetailRequest = (QueryUniversityOrderDetailRequest) obj;
                    if (Intrinsics.a(this.unionOrderId, queryUniversityOrderDetailRequest.unionOrderId) && Intrinsics.a(this.state, queryUniversityOrderDetailRequest.state)) {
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
     * Body for both history calls. All three ids take part in equality and hash.
     */
    final class QueryHistoryItem {

        public QueryHistoryItem(String orderId, String albumId, String pageId) {
            Intrinsics.e(orderId, "orderId");
            Intrinsics.e(albumId, "albumId");
            Intrinsics.e(pageId, "pageId");
            this.orderId = orderId;
            this.albumId = albumId;
            this.pageId = pageId;
        }

        public String toString() {
            return "QueryHistoryItem(orderId=" + this.orderId + ", albumId=" + this.albumId + ", pageId=" + this.pageId + ")";
        }

        public int hashCode() {
            String str = this.orderId;
            int i = 0;
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            String str2 = this.albumId;
            int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
            String str3 = this.pageId;
            if (str3 != null) {
                i = str3.hashCode();
            }
            return hashCode2 + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof QueryHistoryItem) {
                    QueryHistoryItem queryHistoryItem = (QueryHistoryItem) obj;
                    if (Intrinsics.a(this.orderId, queryHistoryItem.orderId) && Intrinsics.a(this.albumId, queryHistoryItem.albumId) && Intrinsics.a(this.pageId, queryHistoryItem.pageId)) {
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

    /**
     * Body for queryH5Templates, which uses the same path as queryTemplates. This class sends an
     * int type under key "c", where QueryTemplatesItem sends "ids".
     */
    final class QueryH5TemplatesItem {

        public QueryH5TemplatesItem(int type) {
            this.type = type;
        }

        public String toString() {
            return "QueryH5TemplatesItem(type=" + this.type + ")";
        }

        /**
         * The type is its own hash, so type 3 hashes to 3. This matches equals, which compares
         * only type.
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

        @SerializedName("c")
        private final int type;
    }

    /**
     * Body for auditCopyPage. orderId is sent as "oid" and diffId as "id", not the one-letter keys
     * the other bodies use.
     */
    final class CopyPageRequest {

        public CopyPageRequest(String orderId, String diffId) {
            Intrinsics.e(orderId, "orderId");
            Intrinsics.e(diffId, "diffId");
            this.orderId = orderId;
            this.diffId = diffId;
        }

        public String toString() {
            return "CopyPageRequest(orderId=" + this.orderId + ", diffId=" + this.diffId + ")";
        }

        public int hashCode() {
            String str = this.orderId;
            int i = 0;
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            String str2 = this.diffId;
            if (str2 != null) {
                i = str2.hashCode();
            }
            return hashCode + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof CopyPageRequest) {
                    CopyPageRequest copyPageRequest = (CopyPageRequest) obj;
                    if (Intrinsics.a(this.orderId, copyPageRequest.orderId) && Intrinsics.a(this.diffId, copyPageRequest.diffId)) {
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

    /**
     * Body for sharePage. Here "c" carries the user id, as in OrderItem, while in QueryOrderItem
     * "c" is a class id.
     */
    final class ShareAlbumItem {

        public ShareAlbumItem(String albumId, String orderId, String userId, String pageId) {
            Intrinsics.e(albumId, "albumId");
            Intrinsics.e(orderId, "orderId");
            Intrinsics.e(userId, "userId");
            Intrinsics.e(pageId, "pageId");
            this.albumId = albumId;
            this.orderId = orderId;
            this.userId = userId;
            this.pageId = pageId;
        }

        public String toString() {
            return "ShareAlbumItem(albumId=" + this.albumId + ", orderId=" + this.orderId + ", userId=" + this.userId + ", pageId=" + this.pageId + ")";
        }

        public int hashCode() {
            String str = this.albumId;
            int i = 0;
            int hashCode = (str != null ? str.hashCode() : 0) * 31;
            String str2 = this.orderId;
            int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
            String str3 = this.userId;
            int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
            String str4 = this.pageId;
            if (str4 != null) {
                i = str4.hashCode();
            }
            return hashCode3 + i;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                if (obj instanceof ShareAlbumItem) {
                    ShareAlbumItem shareAlbumItem = (ShareAlbumItem) obj;
                    if (Intrinsics.a(this.albumId, shareAlbumItem.albumId) && Intrinsics.a(this.orderId, shareAlbumItem.orderId) && Intrinsics.a(this.userId, shareAlbumItem.userId) && Intrinsics.a(this.pageId, shareAlbumItem.pageId)) {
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
     * Response of sharePage. code has no constructor or setter that assigns it, so it is only
     * filled in when the reply is deserialized. getCode returns null when the reply leaves it out,
     * and hashCode maps that null to 0.
     */
    final class ShareAlbumResponse {
        public final String getCode() {
            return this.code;
        }

        public String toString() {
            return "ShareAlbumResponse(code=" + this.code + ")";
        }

        public int hashCode() {
            String str = this.code;
            if (str != null) {
                return str.hashCode();
            }
            return 0;
        }

        public boolean equals(Object obj) {
            if (this != obj) {
                return (obj instanceof ShareAlbumResponse) && Intrinsics.a(this.code, ((ShareAlbumResponse) obj).code);
            }
            return true;
        }

        @SerializedName("code")
        private String code;
    }
}
