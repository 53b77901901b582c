/*
 * Declares the Retrofit endpoints for timelines, drafts, publishing, review, albums, uploads and
 * posters, together with the Gson-mapped request and response classes they use. Every method is a
 * POST, mostly with a JSON body. @SerializedName fixes the short JSON keys, so Java field names
 * can change while the annotated strings cannot. Most methods return Observable for the RxJava 2
 * adapter, and requestUploadAuthorization returns a Call. Several request classes serve more than
 * one endpoint, and most responses extend BaseResponse.
 */
package com.soldelix.tonot.common.network;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.MultipartBody;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface TimelineService {

    long UTC_2025_01_01 = 1735660800000L;

    /**
     * Without a leading slash, Retrofit resolves this path relative to the base URL's path. Paths
     * beginning with "/" resolve against the host root instead and drop any path in the base URL.
     */
    @POST("v1/getparentalbumtimeline")
    Observable<TimelineListResponse> getParentAlbumTimelines(@Body ChildPageRequest body);

    /**
     * Adds the child id to the paging fields; both getParentAlbumTimelines and getChildTimelines
     * send it.
     */
    class ChildPageRequest extends PageRequest {
        public ChildPageRequest(String childId, long endTime) {
            super(endTime);
            this.childId = childId;
        }

        @SerializedName("childid")
        public String childId;
    }

    /**
     * Both class timelines, published and draft, take the same ClassPageRequest.
     */
    @POST("/v1/getclassprofiletimeline")
    Observable<TimelineListResponse> getClassTimelines(@Body ClassPageRequest body);

    @POST("/v1/getclassdrafttimeline")
    Observable<TimelineListResponse> getClassDraftTimelines(@Body ClassPageRequest body);

    class ClassPageRequest extends PageRequest {
        public ClassPageRequest(String classId, long endTime) {
            super(endTime);
            this.classId = classId;
        }

        @SerializedName("classid")
        public String classId;
    }

    @POST("/v1/othersdrafttimeline")
    Observable<TimelineListResponse> getOtherDraftTimelines(@Body OtherPageRequest body);

    class OtherPageRequest extends PageRequest {
        public OtherPageRequest(String teacherId, long endTime) {
            super(endTime);
            this.teacherId = teacherId;
        }

        @SerializedName("tid")
        public String teacherId;
    }

    @POST("/v1/getchildtimeline")
    Observable<TimelineListResponse> getChildTimelines(@Body ChildPageRequest body);

    /**
     * Base of the three page requests; each subclass adds one id. loadAll starts false and no
     * constructor changes it, yet as a primitive it is always sent as "loadall".
     */
    class PageRequest {
        public PageRequest(long endTime) {
            this.endTime = endTime;
        }

        @SerializedName("loadall")
        public boolean loadAll = false;

        @SerializedName("end")
        public long endTime;
    }

    /**
     * deleteMemory and revokePublish share MemoryWithClassRequest but return different response
     * types.
     */
    @POST("/v1/deletememory")
    Observable<BaseResponse> deleteMemory(@Body MemoryWithClassRequest body);

    /**
     * Has no constructor, so callers fill the public fields. The plain Gson set up in
     * RetrofitClient leaves a null field out of the JSON.
     */
    class MemoryWithClassRequest {
        @SerializedName("memoryid")
        public String memoryId;
        @SerializedName("classid")
        public String classId;
    }

    @POST("/v1/revokepublish")
    Observable<MemoryResponse> revokePublish(@Body MemoryWithClassRequest body);

    /**
     * shareMemory and deleteDraftMemory both send only a memory id.
     */
    @POST("/v1/sharememory")
    Observable<ShareMemoryResponse> shareMemory(@Body MemoryIdRequest body);

    /**
     * Both URLs stay null when the reply lacks "v" or "th".
     */
    class ShareMemoryResponse extends BaseResponse {
        @SerializedName("v")
        public String videoUrl;

        @SerializedName("th")
        public String thumbnailUrl;
    }

    @POST("/v1/deletereview")
    Observable<BaseResponse> deleteReview(@Body DeleteReviewRequest body);

    @POST("/v1/deletedraft")
    Observable<BaseResponse> deleteDraftMemory(@Body MemoryIdRequest body);

    class MemoryIdRequest {
        @SerializedName("memoryid")
        public String memoryId;
    }

    @POST("v1/modifyusername")
    Observable<BaseResponse> modifyUserName(@Body ModifyUserNameRequest body);

    /**
     * Set only through the constructor here, and sent under "n".
     */
    class ModifyUserNameRequest {
        @SerializedName("n")
        public String nikename;

        public ModifyUserNameRequest(String name) {
            nikename = name;
        }
    }

    /**
     * Takes no body; the reply's "data" boolean lands in TrialResponse.open.
     */
    @POST("v1/opentrial")
    Observable<TrialResponse> getTrial();
    
    class TrialResponse extends BaseResponse {
        @SerializedName("data")
        public boolean open;
    }

    @POST("v1/adddraft")
    Observable<BaseResponse> addDraft(@Body AddDraftRequest body);

    /**
     * No constructor; the four numeric fields are primitives and are always sent, as 0 when unset,
     * while a null mediaUrl is left out.
     */
    class AddDraftRequest {
        @SerializedName("date")
        public long date;
        @SerializedName("height")
        public int height;
        @SerializedName("mediaurl")
        public String mediaUrl;
        @SerializedName("type")
        public int type;
        @SerializedName("width")
        public int width;
    }

    /**
     * The bulletin and the activity endpoints take the same PublishNoticeRequest; only the
     * activity one returns a MemoryResponse.
     */
    @POST("/v1/publishclassbulletin")
    Observable<BaseResponse> publishNotice(@Body PublishNoticeRequest body);

    @POST("/v1/publishshoolactivity")
    Observable<MemoryResponse> newPublishActivity(@Body PublishNoticeRequest body);

    @POST("/v1/getresourcepathinoss")
    Observable<GetResourcePathInOssResponse> getResourcePath(@Body GetResourcePathInOssRequest body);

    /**
     * The md5-only constructor leaves id null, so only "m" is sent; the no-argument one leaves
     * both fields to the caller.
     */
    class GetResourcePathInOssRequest {
        @SerializedName("id")
        public String id;
        @SerializedName("m")
        public String md5;

        public GetResourcePathInOssRequest(String md5) {
            this.md5 = md5;
        }

        public GetResourcePathInOssRequest() {
        }
    }

    /**
     * type is a primitive int, so it reads as 0 when the reply has no "t".
     */
    class GetResourcePathInOssResponse extends BaseResponse {
        @SerializedName("p")
        public String p;
        @SerializedName("sp")
        public String sp;
        @SerializedName("t")
        public int type;
    }

    class PublishNoticeRequest {
        @SerializedName("c")
        public List<String> c;
        @SerializedName("res")
        public List<String> res;

        @SerializedName("ct")
        public String ct;
        @SerializedName("t")
        public String t;
    }

    /**
     * The body of deleteReview, set only through its constructor.
     */
    class DeleteReviewRequest {

        public DeleteReviewRequest(String id) {
            this.id = id;
        }

        @SerializedName("id")
        public String id;
    }

    /**
     * One body type for submitPublish, reviewPublish and revokeReview. Its res holds Long values,
     * unlike the String lists in PublishNoticeRequest and NewPublishRequest.
     */
    class SumitPublishRequest {
        public SumitPublishRequest(List<Long> res, String id, String cmt) {
            this.res = res;
            this.id = id;
            this.cmt = cmt;
        }

        @SerializedName("res")
        public List<Long> res;

        @SerializedName("id")
        public String id;

        @SerializedName("cmt")
        public String cmt;
    }

    /**
     * Shares the name publishNotice with the bulletin endpoint. Java chooses between the two by
     * argument type: SummaryRequest here, PublishNoticeRequest there.
     */
    @POST("/v1/querysummaryinfoofchild")
    Observable<SummaryResponse> publishNotice(@Body SummaryRequest body);

    class SummaryResponse extends BaseResponse {
        @SerializedName("data")
        public List<SummaryTimeItem> data;

        public static class SummaryTimeItem {
            @SerializedName("id")
            public String id;
            @SerializedName("t")
            public long t;
        }
    }

    class SummaryRequest {
        @SerializedName("c")
        public String c;
    }

    @POST
    Observable<MemoryResponse> publishMemory(@Url String url, @Body PublishRequest request);

    /**
     * Same body and response as publishMemory, but at a fixed path.
     */
    @POST("/v1/publishtounit")
    Observable<MemoryResponse> publishToUnit(@Body PublishRequest request);

    /**
     * newPublishSummary and newPublishMemory both send NewPublishRequest and return
     * MemoryResponse.
     */
    @POST("/v1/publishsummary")
    Observable<MemoryResponse> newPublishSummary(@Body NewPublishRequest body);

    @POST("/v1/localpublish")
    Observable<MemoryResponse> newPublishMemory(@Body NewPublishRequest body);

    /**
     * Returned by six endpoints: revokePublish, newPublishActivity, publishMemory, publishToUnit,
     * newPublishSummary and newPublishMemory. item is null when the reply has no "memory" key.
     */
    class MemoryResponse extends BaseResponse {
        @SerializedName("memory")
        public MemoryItem item;
    }

    /**
     * vf, t and pi are primitives and are always sent; res, cmt, u, map and cids are left out when
     * null.
     */
    class NewPublishRequest {
        @SerializedName("vf")
        public int vf;

        @SerializedName("res")
        public List<String> res;

        @SerializedName("cmt")
        public String cmt;
        @SerializedName("t")
        public int t;
        @SerializedName("pi")
        public boolean pi;
        @SerializedName("u")
        public String u;
        /**
         * id to List<String>
         */
        @SerializedName("rr")
        public HashMap<String, List<String>> map;

        /**
         * all ids
         */
        @SerializedName("cids")
        public Set<String> cids;
    }

    /**
     * childIds is a HashSet, so duplicate ids collapse before sending, and the JSON array follows
     * the set's iteration order rather than insertion order.
     */
    class PublishRequest {
        @SerializedName("unitid")
        public String unitId;
        @SerializedName("childids")
        public HashSet<String> childIds;
        @SerializedName("memoryid")
        public String memoryId;
    }

    @POST("/v1/querymyalbums")
    Observable<CloudResponse> myCloud(@Body LoadCloudRequest body);

    @POST("/v1/createalbum")
    Observable<CloudResponse> createCloud(@Body CloudRequest body);

    @POST("/v1/submit2publish")
    Observable<BaseResponse> submitPublish(@Body SumitPublishRequest body);

    @POST("/v1/reviewpublish")
    Observable<BaseResponse> reviewPublish(@Body SumitPublishRequest body);

    @POST("/v1/revoke2review")
    Observable<BaseResponse> revokeReview(@Body SumitPublishRequest body);

    /**
     * The same class comes back from myCloud and createCloud, carrying a top-level id and a list
     * of items.
     */
    class CloudResponse extends BaseResponse {
        @SerializedName("id")
        public String id;

        @SerializedName("data")
        public List<CloudItem> data;

        public static class CloudItem {
            @SerializedName("id")
            public String id;

            @SerializedName("n")
            public String n;

            @SerializedName("c")
            public String c;

            @SerializedName("m")
            public int m;

            /**
             * Two items are equal when their ids match, whatever n, c and m hold. id must be
             * non-null on the receiving item, since id.equals is called on it directly. For
             * example, two items with id "a" and different names fold into one entry in a HashSet.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                CloudItem cloudItem = (CloudItem) o;
                return (id.equals(cloudItem.id));
            }

            @Override
            public int hashCode() {
                // Hashes only id, which keeps it consistent with equals.
                return Objects.hash(id);
            }
        }
    }

    class LoadCloudRequest {
        @SerializedName("c")
        public boolean c;
    }

    class CloudRequest {
        @SerializedName("name")
        public String name;
    }

    /**
     * Saves one page under the v2 path; saveAlbumList sends many pages as a multipart request.
     */
    @POST("/v2/galbum/savepage")
    Observable<BaseResponse> saveAlbum(@Body SaveAlbumRequest body);

    /**
     * The request is a part named "data" built from the RequestBody, plus one MultipartBody.Part.
     * Retrofit requires the empty name for a MultipartBody.Part because that part carries its own
     * name and headers.
     */
    @Multipart
    @POST("/v1/galbum/savepages")
    Observable<BaseResponse> saveAlbumList(@Part(value = "data") RequestBody description, @Part(value = "") MultipartBody.Part body);

    @POST("v1/requestuploadinfo")
    Observable<UploadInfoResponse> requestUploadInfo(@Body UploadInfoRequest body);

    /**
     * Returns a Call rather than an Observable, so it is run with execute() on the caller's thread
     * or with enqueue().
     */
    @POST("v1/requestuploadauthoriztion")
    Call<UploadAuthorizationResponse> requestUploadAuthorization(@Body UploadAuthorizationRequest body);

    @POST("v1/poster/save")
    Observable<MultiPhotoTextResponse> savePoster(@Body MultiPhotoTextRequest body);

    /**
     * Save album request
     */
    class SaveAlbumRequest {

        /**
         * Carries one page's content, progress and version, as SaveAlbumPageItem does, together
         * with the order, album and pid keys.
         */
        public SaveAlbumRequest(String orderId, String albumId, String pageId, long time, String content, float progress, String pid, int version) {
            this.orderId = orderId;
            this.albumId = albumId;
            this.pageId = pageId;
            this.time = time;
            this.content = content;
            this.progress = progress;
            this.pid = pid;
            this.version = version;
        }

        @SerializedName("o")
        public String orderId;

        @SerializedName("pid")
        public String pid;

        @SerializedName("a")
        public String albumId;

        @SerializedName("p")
        public String pageId;

        @SerializedName("t")
        public long time;

        @SerializedName("ct")
        public String content;

        @SerializedName("pr")
        public float progress;

        @SerializedName("v")
        public int version;
    }

    /**
     * Groups many pages for one save with an order id, an md5 and a second album id sent under
     * "daid".
     */
    class SaveAlbumListRequest {

        public SaveAlbumListRequest(String orderId, String albumId, String md5, String oldAlbumId,
                                    List<SaveAlbumPageItem> list, Float progress) {
            this.orderId = orderId;
            this.albumId = albumId;
            this.md5 = md5;
            this.oldAlbumId = oldAlbumId;
            this.list = list;
            // Unboxes progress, so a null argument throws NullPointerException. A value of zero or
            // below becomes null and the "tp" key is left out. For example, 0f sends no "tp",
            // while 0.75f sends 0.75.
            this.progress = progress > 0 ? progress : null;
        }

        @SerializedName("oid")
        public String orderId;

        @SerializedName("a")
        public String albumId;

        @SerializedName("md")
        public String md5;

        @SerializedName("daid")
        public String oldAlbumId;

        @SerializedName("ps")
        public List<SaveAlbumPageItem> list;

        @SerializedName("tp")
        public Float progress;
    }

    /**
     * One entry of SaveAlbumListRequest.ps, using the same keys as the matching fields of
     * SaveAlbumRequest.
     */
    class SaveAlbumPageItem {
        public SaveAlbumPageItem(String pageId, long time, String content, float progress, int version) {
            this.pageId = pageId;
            this.time = time;
            this.content = content;
            this.progress = progress;
            this.version = version;
        }

        @SerializedName("p")
        public String pageId;

        @SerializedName("t")
        public long time;

        @SerializedName("ct")
        public String content;

        @SerializedName("pr")
        public float progress;

        @SerializedName("v")
        public int version;
    }

    /**
     * The reply to requestUploadInfo.
     */
    class UploadInfoResponse extends BaseResponse {
        @SerializedName("id")
        public String id;

        @SerializedName("objectkey")
        public String objectKey;

        @SerializedName("endpoint")
        public String endPoint;

        @SerializedName("bucket")
        public String bucket;

        /**
         * Prints every field, with id last.
         */
        @Override
        public String toString() {
            return "UploadInfoResponse{" +
                    "objectKey='" + objectKey + '\'' +
                    ", endPoint='" + endPoint + '\'' +
                    ", bucket='" + bucket + '\'' +
                    ", id='" + id + '\'' +
                    '}';
        }
    }

    class UploadInfoRequest {

        /**
         * Sets only type; width, height, originalTime and quality stay 0 and are still sent, while
         * the string fields stay null and are left out.
         */
        public UploadInfoRequest(int type) {
            this.type = type;
        }

        public UploadInfoRequest(int type, String raw, String edit, long originalTime, int width, int height, int quality, String postfix) {
            this.type = type;
            this.raw = raw;
            this.edit = edit;
            this.originalTime = originalTime;
            this.width = width;
            this.height = height;
            this.quality = quality;
            this.postfix = postfix;
        }

        @SerializedName("type")
        public int type;

        @SerializedName("raw")
        public String raw;

        @SerializedName("edit")
        public String edit;

        @SerializedName("originalTime")
        public long originalTime;

        @SerializedName("width")
        public int width;

        @SerializedName("height")
        public int height;

        /**
         * Private yet still serialized, since Gson reads fields directly; only the eight-argument
         * constructor sets it.
         */
        @SerializedName("quality")
        private int quality;

        @SerializedName("postfix")
        private String postfix;
    }

    /**
     * Read from the Call returned by requestUploadAuthorization.
     */
    class UploadAuthorizationResponse extends BaseResponse {
        @SerializedName("authorization")
        public String authorization;
    }

    /**
     * The body of savePoster; the reply's "id" lands in MultiPhotoTextResponse.memoryId.
     */
    class MultiPhotoTextRequest {
        public MultiPhotoTextRequest(String content) {
            this.content = content;
        }

        @SerializedName("c")
        public String content;
    }

    class MultiPhotoTextResponse extends BaseResponse {
        @SerializedName("id")
        public String memoryId;
    }

    class UploadAuthorizationRequest {
        @SerializedName("nonce")
        public String nonce;

        @SerializedName("content")
        public String content;
    }

    /**
     * getDraft and getAudit take the same AuditRequest and return AuditResponse.
     */
    @POST("/v1/othersreviewtimeline")
    Observable<AuditResponse> getDraft(@Body AuditRequest body);

    @POST("/v1/othersaudittimeline")
    Observable<AuditResponse> getAudit(@Body AuditRequest body);

    /**
     * Sends memory id lists and a map, and gets back resource details keyed by string in
     * MemoryOssResponse.
     */
    @POST("/v1/memoryinfo")
    Observable<MemoryOssResponse> getOssTokens(@Body MemoryOssTokenRequest body);

    class AuditRequest {

        public AuditRequest(boolean loadall, String tid, long end) {
            this.loadall = loadall;
            this.tid = tid;
            this.end = end;
        }

        @SerializedName("loadall")
        public boolean loadall;

        @SerializedName("tid")
        public String tid;

        @SerializedName("end")
        public long end;
    }

    @Keep
    class AuditResponse implements Serializable {
        @SerializedName("count")
        public int count;

        @SerializedName("issomeleft")
        public boolean issomeleft;

        @SerializedName("errcode")
        public int errcode;

        @SerializedName("memories")
        public List<Memories> memories;

        /**
         * An inner rather than static class, so each instance refers to an enclosing
         * AuditResponse. That enclosing type is Serializable too, which Java serialization of a
         * Memories requires.
         */
        @Keep
        public class Memories implements Serializable {
            @SerializedName("id")
            public String id;

            @SerializedName("cmt")
            public String cmt;

            @SerializedName("l")
            public List<String> l;

            @SerializedName("t")
            public int t;

            @SerializedName("si")
            public String si;

            @SerializedName("ci")
            public String ci;

            @SerializedName("cd")
            public long cd;

            @SerializedName("d")
            public long d;

            @SerializedName("p")
            public String p;

            public String name;
            @SerializedName("res")
            public List<ResData> res;

            public String className;
            public String schoolName;

            public String getClassName() {
                return className;
            }

            public void setClassName(String className) {
                this.className = className;
            }

            public String getSchoolName() {
                return schoolName;
            }

            public void setSchoolName(String schoolName) {
                this.schoolName = schoolName;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getCmt() {
                return cmt;
            }

            public void setCmt(String cmt) {
                this.cmt = cmt;
            }

            /**
             * Equality and hash use only id. Through Objects.equals, two items with null ids count
             * as equal, whereas CloudItem.equals dereferences its id.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;
                Memories memories = (Memories) o;
                return Objects.equals(id, memories.id);
            }

            @Override
            public int hashCode() {
                return Objects.hash(id);
            }

            /**
             * Also an inner class, so each instance refers to its enclosing Memories.
             */
            @Keep
            public class ResData implements Serializable {
                @SerializedName("id")
                public long id;

                @SerializedName("p")
                public String p;

                @SerializedName("sp")
                public String sp;

                @SerializedName("u")
                public boolean u;

                @SerializedName("th")
                public String th;

                public boolean isU() {
                    return u;
                }

                public void setU(boolean u) {
                    this.u = u;
                }
            }
        }
    }

    /**
     * Every list and the map start empty, so unfilled ones are sent as [] or {} rather than left
     * out.
     */
    class MemoryOssTokenRequest {
        @SerializedName("profiletimelinelist")
        public ArrayList<String> profileMemoryList = new ArrayList<>();

        @SerializedName("hometimelinelist")
        public ArrayList<String> homeMemoryList = new ArrayList<>();

        @SerializedName("drafttimelinelist")
        public ArrayList<String> draftMemoryList = new ArrayList<>();

        @SerializedName("unittimelinemap")
        public HashMap<String, ArrayList<String>> unitMemoriesMap = new HashMap<>();
    }

    class MemoryOssResponse extends BaseResponse {
        /**
         * A TreeMap, so iterating datas yields keys in ascending string order whatever their order
         * in the JSON.
         */
        @SerializedName("data")
        public TreeMap<String,MemeryItem> datas;

        public static class MemeryItem {
            @SerializedName("ty")
            public int type;
            @SerializedName("res")
            public List<MemoryResData> res;

            public static class MemoryResData {
                @SerializedName("u")
                public boolean u;

                @SerializedName("id")
                public long id;

                @SerializedName("p")
                public String p;

                @SerializedName("s1")
                public String s1;

                @SerializedName("s2")
                public String s2;

                @SerializedName("s3")
                public String s3;

                @SerializedName("sp")
                public String sp;

                @SerializedName("th")
                public String th;

                /**
                 * w and h are primitives and read as 0 when absent.
                 */
                @SerializedName("w")
                public int w;

                @SerializedName("h")
                public int h;
            }
        }

    }

    class MemoryOssTokenResponse extends BaseResponse {
        @SerializedName("data")
        public HashMap<String, MediaItem> datas;

        public static class MediaItem {
            @SerializedName("v")
            public String videoUrl;
            @SerializedName("th")
            public String thumbnailUrl;
        }
    }

    /**
     * Shared by MemoryResponse and TimelineListResponse; "l" is read into an ArrayList.
     */
    class MemoryItem {
        @SerializedName("id")
        public String memoryId;
        @SerializedName("c")
        public String author;
        @SerializedName("l")
        public ArrayList<String> uids;
        @SerializedName("t")
        public int type;
        @SerializedName("d")
        public long createDate;
        @SerializedName("pd")
        public long publishDate;
        @SerializedName("w")
        public int width;
        @SerializedName("h")
        public int height;
        @SerializedName("p")
        public String publisher;
    }

    class TimelineListResponse extends BaseResponse{
        @SerializedName("memories")
        public List<MemoryItem> timelines;

        @SerializedName("issomeleft")
        public boolean isSomeLeft;
    }
}
