/*
 * Retrofit interface for class, child, school and user endpoints, together with the Gson request
 * and response bodies they exchange. Callers build request classes through constructors, and Gson
 * serializes them. Gson fills response classes from the JSON keys named in their @SerializedName
 * annotations, so a key missing from a reply leaves its field null, zero or false. Every call is a
 * POST returning an RxJava Observable, and most response types extend BaseResponse so errcode can
 * be checked before data is read. Classes nested in an interface are implicitly public and static,
 * so Gson can create them without an outer instance.
 */
package com.soldelix.tonot.common.network;

import com.google.gson.annotations.SerializedName;

import io.reactivex.Observable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface EntityService {
    /**
     * Body for querySchoolCommonInfo, sent as a single sid key.
     */
    class SchoolInfoRequest {
        @SerializedName("sid")
        public String sid;
        public SchoolInfoRequest(String sid) {
            this.sid = sid;
        }
    }
    /**
     * One resource entry of a school's info. The Java field id is read from the JSON key rtp and
     * descType from dtp, so renaming a Java field is harmless but changing an annotation changes
     * which key is read. Both this class and SchoolInfoDataItem implement Serializable, so a
     * parsed school object, whose list Gson builds as an ArrayList, can be Java-serialized whole.
     */
    class CommonInfoItem implements Serializable {
        @SerializedName("rid")
        public String rid;
        @SerializedName("dtp")
        public String descType;
        @SerializedName("rtp")
        public String id;
        @SerializedName("url")
        public String url;
        @SerializedName("desc")
        public String desc;
    }
    /**
     * School details returned by querySchoolCommonInfo: name, address, number and the res list of
     * CommonInfoItem.
     */
    class SchoolInfoDataItem implements Serializable {
        @SerializedName("n")
        public String name;
        @SerializedName("add")
        public String address;
        @SerializedName("spn")
        public String number;
        @SerializedName("res")
        public List<CommonInfoItem> data;
    }
    class SchoolInfoResponse extends BaseResponse {
        @SerializedName("data")
        public SchoolInfoDataItem data;
    }
    /**
     * Element type of the ListResponse returned by getMyManageClass.
     */
    class ManageClassItem {
        @SerializedName("id")
        public String id;
        @SerializedName("sn")
        public String sn;
        @SerializedName("si")
        public String si;
        @SerializedName("n")
        public String n;
    }
    /**
     * Body for createclassinvitecode; the lower-case class name is as declared. The reply's
     * invitecode key fills InviteResponse.inviteCode.
     */
    class getInviteCodeRequest {
        @SerializedName("c")
        public String c;
        @SerializedName("s")
        public String s;
        public getInviteCodeRequest(String c, String s) {
            this.c = c;
            this.s = s;
        }
    }
    class InviteResponse extends BaseResponse{
        @SerializedName("invitecode")
        public String inviteCode;
    }
    /**
     * One entry of the rs list in the getParents reply; the Java field r is read from the JSON key
     * rn.
     */
    class ParentItem {
        @SerializedName("id")
        public String id;
        @SerializedName("rn")
        public String r;
        @SerializedName("n")
        public String n;
    }
    /**
     * rs stays null, not empty, when the reply has no rs key, so readers must check it before
     * iterating.
     */
    class ChildInfoIData {
        @SerializedName("rs")
        public ArrayList<ParentItem> rs;
    }
    class GetParentResponse extends BaseResponse {
        @SerializedName("data")
        public ChildInfoIData data;
    }
    /**
     * Body for updateChild, sent with the keys id and name.
     */
    class UpdateChildRequest {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        public UpdateChildRequest(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * One child returned by addChild, with a repeated flag taken from the reply.
     */
    class AddChildItem {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("repeated")
        public boolean repeated;
        @SerializedName("t")
        public String t;
        /**
         * Equality and hashing use only name, so two items that differ in id, t or repeated but
         * share a name count as equal. For example, {id "a", name "Tom"} and {id "b", name "Tom"}
         * collapse to one entry in a HashSet. equals and hashCode must stay based on the same
         * fields, or hash-based collections break. Two null names are equal, since Objects.equals
         * and Objects.hash accept null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass comparison rejects subclasses, which keeps equals symmetric.
            if (o == null || getClass() != o.getClass()) return false;
            AddChildItem that = (AddChildItem) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

    class AddChildResponse extends BaseResponse {
        @SerializedName("data")
        public List<AddChildItem> data;
    }

    /**
     * Body for this interface's addChild, with children sent as a JSON array of strings.
     * IManageService.addChild posts to a different path and takes a List instead.
     */
    class AddChildRequest {
        @SerializedName("classid")
        public String classid;
        @SerializedName("children")
        public String[] children;

        public AddChildRequest(String classid, String[] children) {
            this.classid = classid;
            this.children = children;
        }
    }

    /**
     * One class in the getClassInfo reply, found under data.cs.
     */
    class ClassItem {
        @SerializedName("id")
        public String id;
        @SerializedName("n")
        public String n;
        @SerializedName("repeated")
        public boolean repeated;
        @SerializedName("t")
        public String t;
    }

    class DataItem {
        @SerializedName("cs")
        public List<ClassItem> cs;
    }

    class GetClassInfoResponse extends BaseResponse {
        @SerializedName("data")
        public DataItem data;
    }

    /**
     * Reply data for createClass, read from the keys id, n and ci.
     */
    class CreateClassItem {
        @SerializedName("id")
        public String id;
        @SerializedName("n")
        public String n;

        @SerializedName("ci")
        public String ci;
    }

    class CreateClassResponse extends BaseResponse {
        @SerializedName("data")
        public CreateClassItem data;
    }
    class CreateClassRequest {
        @SerializedName("n")
        public String n;
        @SerializedName("s")
        public String s;
        public CreateClassRequest(String n, String s) {
            this.n = n;
            this.s = s;
        }
    }
    /**
     * Constructor parameters run t, c, s, while the fields are declared c, s, t, so callers must
     * pass arguments in constructor order. This is the body of exitClass, which posts to the
     * school removeteacher path.
     */
    class ExitClassRequest {
        @SerializedName("c")
        public String c;
        @SerializedName("s")
        public String s;
        @SerializedName("t")
        public String t;
        public ExitClassRequest(String t, String c,String s) {
            this.t = t;
            this.c = c;
            this.s = s;
        }
    }
    /**
     * Body for joinClass; its key is classId in camel case, unlike the classid key of
     * AddChildRequest.
     */
    class JoinClassRequest {
        @SerializedName("classId")
        public String classId;
        public JoinClassRequest(String classId) {
            this.classId = classId;
        }
    }
    /**
     * Shared body for getParents, getClassInfo and getMyClass, each sending a single id.
     */
    class MyClassRequest {
        @SerializedName("id")
        public String id;
        public MyClassRequest(String id) {
            this.id = id;
        }
    }
    /**
     * Element of GetSchoolAllResponse, which both getMyClass and getSchoolAll return; ct is a
     * boolean here.
     */
    class AllSchoolItem {
        @SerializedName("id")
        public String id;
        @SerializedName("n")
        public String n;
        @SerializedName("ct")
        public boolean ct;
    }
    class GetSchoolAllResponse extends BaseResponse {
        @SerializedName("data")
        public List<AllSchoolItem> data;
    }
    /**
     * Per-user entry in the getUnPublishNumbers reply; the int unPublish is read from the key
     * unpublish.
     */
    class UnPublishItem {
        @SerializedName("uid")
        public String uid;
        @SerializedName("unpublish")
        public int unPublish;
    }
    class UnPublishResponse extends BaseResponse {
        @SerializedName("data")
        public List<UnPublishItem> data;
    }
    /**
     * Reply fragment pairing id with uponId, which is read from the key u; toString exists for
     * logging.
     */
    class OperableInfo {
        @SerializedName("id")
        public String id;
        @SerializedName("u")
        public String uponId;

        @Override
        public String toString() {
            return "OperableInfo{" +
                    "id='" + id + '\'' +
                    ", uponId='" + uponId + '\'' +
                    '}';
        }
    }
    /**
     * Per-member counts; the long fields fit values beyond int range and default to 0 when a key
     * is absent.
     */
    class CountInfo {
        @SerializedName("u")
        public String uid;
        @SerializedName("pc")
        public long photoCount;
        @SerializedName("vc")
        public long videoCount;
        @SerializedName("lut")
        public long lastUpdateTime;

        @Override
        public String toString() {
            return "CountInfo{" +
                    "uid='" + uid + '\'' +
                    ", photoCount=" + photoCount +
                    ", videoCount=" + videoCount +
                    ", lastUpdateTime=" + lastUpdateTime +
                    '}';
        }
    }
    /**
     * Entity record that serves as the value type of the maps in UserInfoResponse and
     * RelationsResponse. The lists members, memberCount and operable stay null, not empty, when
     * the reply omits them, so readers must check them before iterating.
     */
    class EntityInfo {
        @SerializedName("t")
        public int type;
        @SerializedName("id")
        public String id;
        @SerializedName("n")
        public String nickname;
        @SerializedName("h")
        public String avatarUrl;
        @SerializedName("fc")
        public int fansCount;
        @SerializedName("b")
        public boolean isBanned;
        @SerializedName("u")
        public String uponeId;
        @SerializedName("m")
        public ArrayList<String> members;
        @SerializedName("mc")
        public ArrayList<CountInfo> memberCount;
        @SerializedName("ol")
        public ArrayList<OperableInfo> operable;

        /**
         * Leaves out id, and prints the nested lists through their own toString, which in turn
         * calls CountInfo and OperableInfo toString.
         */
        @Override
        public String toString() {
            return "EntityInfo{" +
                    "nickname='" + nickname + '\'' +
                    ", type=" + type +
                    ", avatarUrl='" + avatarUrl + '\'' +
                    ", uponeId='" + uponeId + '\'' +
                    ", fansCount=" + fansCount +
                    ", isBanned=" + isBanned +
                    ", members=" + members +
                    ", memberCount=" + memberCount +
                    ", operable=" + operable +
                    '}';
        }
    }
    /**
     * Gson builds this map from the JSON object under infos, so each key is a property name of
     * that object.
     */
    class UserInfoResponse extends BaseResponse {
        @SerializedName("infos")
        public Map<String, EntityInfo> userInfos;
    }

    /**
     * Reply of getNewVersion. It does not extend BaseResponse, so its errcode is a separate field
     * and cannot be read through a BaseResponse reference. s is a double, so fractional values are
     * kept.
     */
    class UpdateResponse {
        @SerializedName("errcode")
        public int errcode;
        @SerializedName("ut")
        public int ut;
        @SerializedName("ct")
        public int ct;
        @SerializedName("nt")
        public int nt;
        @SerializedName("d")
        public String d;
        @SerializedName("m")
        public String m;
        @SerializedName("n")
        public String n;
        @SerializedName("u")
        public String u;
        @SerializedName("t")
        public int t;
        @SerializedName("s")
        public double s;
    }
    /**
     * Map of EntityInfo read from the key operable.
     */
    class RelationsResponse extends BaseResponse {
        @SerializedName("operable")
        public Map<String, EntityInfo> operables;
    }
    /**
     * Body for getUserInfos; uids is sent as a JSON array.
     */
    class UserInfoRequest {
        @SerializedName("uids")
        public List<String> uids;

        public UserInfoRequest(List<String> uids) {
            this.uids = uids;
        }
    }
    /**
     * Single body shared by banChild and unbanChild.
     */
    class BanChildRequest {
        @SerializedName("childid")
        public String childId;

        public BanChildRequest(String childId) {
            this.childId = childId;
        }
    }
    /**
     * Body for getUnPublishNumbers, with the int sent under key t.
     */
    class UnPublishRequest {
        @SerializedName("t")
        public int t;

        public UnPublishRequest(int t) {
            this.t = t;
        }
    }

    /**
     * Sends no body; the reply is a ListResponse of ManageClassItem.
     */
    @POST("/v1/getmyclasslist")
    Observable<ListResponse<ManageClassItem>> getMyManageClass();

    @POST("/v1/createclassinvitecode")
    Observable<InviteResponse> createclassinvitecode(@Body getInviteCodeRequest request);

    @POST("/v2/manage/child/info")
    Observable<GetParentResponse> getParents(@Body MyClassRequest request);

    /**
     * Posts to the child/v2/add path, unlike IManageService.addChild, and its reply lists
     * AddChildItem values that compare by name.
     */
    @POST("/v2/manage/child/v2/add")
    Observable<AddChildResponse> addChild(@Body AddChildRequest request);

    @POST("/v2/manage/child/update")
    Observable<BaseResponse> updateChild(@Body UpdateChildRequest request);

    @POST("/v2/manage/class/info")
    Observable<GetClassInfoResponse> getClassInfo(@Body MyClassRequest request);

    @POST("/v2/manage/class/create")
    Observable<CreateClassResponse> createClass(@Body CreateClassRequest createClassRequest);

    /**
     * Despite the method name, this posts ExitClassRequest to the school removeteacher path.
     */
    @POST("/v2/manage/school/removeteacher")
    Observable<BaseResponse> exitClass(@Body ExitClassRequest exitClassRequest);

    @POST("/v2/manage/class/join")
    Observable<BaseResponse> joinClass(@Body JoinClassRequest joinClassRequest);

    /**
     * Shares its response type with getSchoolAll; only this call sends a body.
     */
    @POST("/v2/manage/class/myclass")
    Observable<GetSchoolAllResponse> getMyClass(@Body MyClassRequest myClassRequest);

    @POST("/v1/getmyschoollist")
    Observable<GetSchoolAllResponse> getSchoolAll();

    @POST("v1/getunpublishnumbers")
    Observable<UnPublishResponse> getUnPublishNumbers(@Body UnPublishRequest unPublishRequest);

    /**
     * Returns UpdateResponse, which carries its own errcode rather than inheriting one.
     */
    @POST("/v1/querylatestappinfo")
    Observable<EntityService.UpdateResponse> getNewVersion();

    @POST("/v1/getuserinfos")
    Observable<EntityService.UserInfoResponse> getUserInfos(@Body EntityService.UserInfoRequest userIds);

    /**
     * Sends no body; the reply's operable map fills RelationsResponse.operables.
     */
    @POST("/v1/myrelations")
    Observable<EntityService.RelationsResponse> getRelations();

    /**
     * banChild and unbanChild send the same BanChildRequest and differ only by path.
     */
    @POST("/v1/banuser")
    Observable<BaseResponse> banChild(@Body EntityService.BanChildRequest childId);

    @POST("/v1/queryschoolinfo")
    Observable<SchoolInfoResponse> querySchoolCommonInfo(@Body SchoolInfoRequest request);

    @POST("/v1/unbanuser")
    Observable<BaseResponse> unbanChild(@Body EntityService.BanChildRequest childId);
}
