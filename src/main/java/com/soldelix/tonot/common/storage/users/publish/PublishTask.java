/*
 * Holds one publish job as both a bean and a row. Each setter of a column marks a dirty bit in
 * mBitMask. convertFrom fills fields only from the columns a cursor has, and
 * getDatabaseContentValues writes only the columns whose bits the caller passes in. List columns
 * travel as Gson JSON text. Many alias methods share one field, so writing through any name
 * changes what every alias of that field returns. Members outside the column set are never written
 * to the database and come back at their defaults after a reload.
 */
package com.soldelix.tonot.common.storage.users.publish;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelix.tonot.common.utils.GsonUtils;

import app.data.base.ConvertException;
import app.data.base.Entity;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A publish job (photos, videos, albums, memories) and its row in t_publish. Each setter of a stored column ORs the
 * column's bit into mBitMask; the bits are also the change flags of PublishDao (0x40 state, 0x1000 resources).
 * Class ids, child ids and resources are stored as JSON; the other members live only in memory.
 * Callers name one column by several setters: user, student, relation and child ids (the children whose
 * parents get the publish) are child_id; target ids are class_id (a school activity's classes); extra, extra
 * JSON, payload and data are the text in remark; bizType, pubKind and sourceType are publish_from; bizKey is
 * smart_id; an activity's title (notice type) is publish_title; a loaded task's owner is its first class. The upload list reads publish_from as the
 * upload's kind (upload status), error_type as its failure (photo count), smart_id as its local path and
 * create_date as its update time.
 */
public class PublishTask extends Entity<Long> implements Serializable {
    /**
     * Each bit selects one column in getDatabaseContentValues. The values are distinct powers of
     * two, so a mask of 0x40 | 0x1000 = 0x1040 writes only state and publish_resource.
     */
    static final int FIELD_ID = 0x1;
    static final int FIELD_TYPE = 0x2;
    static final int FIELD_CLASS_ID = 0x4;
    static final int FIELD_CHILD_ID = 0x8;
    static final int FIELD_REMARK = 0x10;
    static final int FIELD_CREATE_DATE = 0x20;
    static final int FIELD_STATE = 0x40;
    static final int FIELD_RETRY_COUNT = 0x80;
    static final int FIELD_PUBLISH_FROM = 0x100;
    static final int FIELD_MEMORY_ID = 0x200;
    static final int FIELD_ERROR_TYPE = 0x400;
    static final int FIELD_SMART_ID = 0x800;
    static final int FIELD_PUBLISH_RESOURCE = 0x1000;
    static final int FIELD_PUBLISH_TO = 0x2000;
    static final int FIELD_COMPRESS_RETRY_COUNT = 0x4000;
    static final int FIELD_NET_RETRY_COUNT = 0x8000;
    static final int FIELD_GROUP_ID = 0x10000;
    static final int FIELD_PUBLISH_TITLE = 0x20000;

    /**
     * Carry the generic element types to Gson, so publish_resource comes back as PublishResource
     * objects rather than generic maps.
     */
    private static final Type STRING_LIST = new TypeToken<List<String>>() {
    }.getType();
    private static final Type RESOURCE_LIST = new TypeToken<List<PublishResource>>() {
    }.getType();

    // stored columns
    private long id;
    private int type;
    /**
     * Stored as a JSON array in class_id. Its first element is getClassId, and on load it is also
     * the owner.
     */
    private List<String> classIds;
    private List<String> childIds;
    private String content;
    private long createTime;
    private int state;
    private int retryCount;
    private int publishFrom;
    /**
     * Read and written under the memory_id column.
     */
    private String remoteId;
    private int errorType;
    /**
     * One string that getAlbumType, getLocalPath and setBizKey all share.
     */
    private String smartId;
    private List<PublishResource> resources;
    private int publishTo;
    private int compressRetryCount;
    private int netRetryCount;
    private int groupId;
    private String noticeType;

    // in memory only
    private String errorMessage;
    /**
     * None of the fields from here down is put in ContentValues. They live in this object and in
     * its Java serialization only.
     */
    private String albumInfo;
    private String coverUrl;
    private int dataFlag;
    private String entityId;
    private List<String> extraIds;
    private String groupName;
    private int publishMode;
    private String ownerUid;
    private int privacy;
    private int publishType;
    private int retryFlag;
    private int sortOrder;
    private String sourceId;
    private long startTime;
    private int status;
    private int subType;
    private long targetId;
    private String taskKey;
    private int action;
    private String albumId;
    private String batchId;
    private int category;
    private int channel;
    private int collectionFlag;
    private int dateIndex;
    private int isClass;
    private String orderId;
    private int priority;
    private int progress;
    private int publishShared;
    private int sortIndex;
    private int taskType;
    private String userId;
    private int visibility;
    private String baseDir;
    private long delayTime;
    private int flag;
    private String tag;
    private String themeId;

    public PublishTask() {
    }

    // ---- id ----

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
        // Marking id still does not guarantee a write; getDatabaseContentValues omits ids that are
        // not positive.
        mBitMask |= FIELD_ID;
    }

    /**
     * Three aliases of the row id.
     */
    public long getTaskId() {
        return id;
    }

    public long getLocalId() {
        return id;
    }

    public long getPublishId() {
        return id;
    }

    // ---- stored columns ----

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        mBitMask |= FIELD_TYPE;
    }

    public List<String> getClassIds() {
        return classIds;
    }

    /** The first class id, or null. */
    public String getClassId() {
        // A null list and an empty list both give null.
        return classIds == null || classIds.isEmpty() ? null : classIds.get(0);
    }

    /** Makes {@code classId} the task's only class. */
    public void setClassId(String classId) {
        // Wrapped in a new ArrayList because singletonList cannot grow. Null clears the list yet
        // still marks the column, so the next write stores SQL NULL.
        this.classIds = classId == null ? null : new ArrayList<>(Collections.singletonList(classId));
        mBitMask |= FIELD_CLASS_ID;
    }

    public List<String> getChildIds() {
        return childIds;
    }

    /**
     * Returns the same list as getChildIds, uncopied.
     */
    public List<String> getChildId() {
        return childIds;
    }

    public void setChildIds(List<String> childIds) {
        // Keeps the caller's list itself, so changes the caller makes later show up in the next
        // write.
        this.childIds = childIds;
        mBitMask |= FIELD_CHILD_ID;
    }

    /** The text published with the task (stored in the remark column). */
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
        mBitMask |= FIELD_REMARK;
    }

    /**
     * setRemark, setPayload, setData, setExtra and setExtraJson all route here and mark remark.
     */
    public void setRemark(String remark) {
        setContent(remark);
    }

    public void setPayload(String payload) {
        setContent(payload);
    }

    public void setData(String data) {
        setContent(data);
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
        // getUpdateTime reads the same value.
        mBitMask |= FIELD_CREATE_DATE;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        mBitMask |= FIELD_STATE;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        mBitMask |= FIELD_RETRY_COUNT;
    }

    public int getPublishFrom() {
        return publishFrom;
    }

    /**
     * The only writer of publishFrom. setBizType, setSourceType and setPubKind all route through
     * it.
     */
    public void setSourceFrom(int sourceFrom) {
        this.publishFrom = sourceFrom;
        mBitMask |= FIELD_PUBLISH_FROM;
    }

    /** Server id of what the task published (stored in memory_id). */
    public String getRemoteId() {
        return remoteId;
    }

    public void setMemoryId(String memoryId) {
        this.remoteId = memoryId;
        mBitMask |= FIELD_MEMORY_ID;
    }

    public int getErrorCode() {
        // getPhotoCount reads the same errorType value.
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
        mBitMask |= FIELD_ERROR_TYPE;
    }

    public void setSmartId(String smartId) {
        this.smartId = smartId;
        mBitMask |= FIELD_SMART_ID;
    }

    public List<PublishResource> getResources() {
        return resources;
    }

    public List<PublishResource> getResourceList() {
        return resources;
    }

    public List<PublishResource> getPublishResources() {
        return resources;
    }

    public void setResources(List<PublishResource> resources) {
        this.resources = resources;
        mBitMask |= FIELD_PUBLISH_RESOURCE;
    }

    /**
     * Has no setter. Only convertFrom sets it and marks its bit, so a task built in memory never
     * writes publish_to.
     */
    public int getPublishTo() {
        return publishTo;
    }

    public int getCompressRetryCount() {
        return compressRetryCount;
    }

    public void setCompressRetryCount(int compressRetryCount) {
        this.compressRetryCount = compressRetryCount;
        mBitMask |= FIELD_COMPRESS_RETRY_COUNT;
    }

    public int getNetRetryCount() {
        return netRetryCount;
    }

    public void setNetRetryCount(int netRetryCount) {
        this.netRetryCount = netRetryCount;
        mBitMask |= FIELD_NET_RETRY_COUNT;
    }

    /**
     * The value is kept and marked for group_id, and this class has no getter for it.
     */
    public void setGroupId(int groupId) {
        this.groupId = groupId;
        mBitMask |= FIELD_GROUP_ID;
    }

    // ---- error text (not stored) ----

    public String getErrorMessage() {
        // Not stored. setErrorMessage, setErrorMsg and setFailReason all write it.
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorMsg(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFailReason(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    // ---- other members ----

    public String getAlbumInfo() {
        return albumInfo;
    }

    /**
     * Returns smartId, the same value as getLocalPath.
     */
    public String getAlbumType() {
        return smartId;
    }

    public void setBizKey(String bizKey) {
        setSmartId(bizKey);
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getDataFlag() {
        return dataFlag;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * Returns content, the text stored in remark.
     */
    public String getExtra() {
        return content;
    }

    public void setExtra(String extra) {
        setContent(extra);
    }

    public List<String> getExtraIds() {
        return extraIds;
    }

    public String getExtraJson() {
        return content;
    }

    public void setExtraJson(String extraJson) {
        setContent(extraJson);
    }

    public String getGroupName() {
        return groupName;
    }

    public String getLocalPath() {
        return smartId;
    }

    /** The users (children) the task is published to (NewPublishRequest.u), as child_id holds them, or null. */
    public String getUsers() {
        // Serializes childIds to JSON text: ["c1","c2"] gives the string ["c1","c2"]. Null and
        // empty both give null.
        return childIds == null || childIds.isEmpty() ? null : GsonUtils.getGson().toJson(childIds);
    }

    public List<String> getMemberUids() {
        return childIds;
    }

    public void setUserIds(List<String> userIds) {
        setChildIds(userIds);
    }

    /**
     * getMemoryType, getUploadStatus and getSourceType all return publishFrom.
     */
    public int getMemoryType() {
        return publishFrom;
    }

    /**
     * publishMode is kept in memory only and is lost on reload.
     */
    public int getMode() {
        return publishMode;
    }

    public void setPublishMode(int publishMode) {
        this.publishMode = publishMode;
    }

    /** The title of a school activity post (stored in publish_title). */
    public String getNoticeType() {
        return noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
        // Marks publish_title, so the title is stored even though the getter's name speaks of a
        // type.
        mBitMask |= FIELD_PUBLISH_TITLE;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    /**
     * convertFrom overwrites this with the first class id whenever class_id is read.
     */
    public void setOwnerId(String ownerUid) {
        this.ownerUid = ownerUid;
    }

    public int getPhotoCount() {
        return errorType;
    }

    public int getPrivacy() {
        return privacy;
    }

    public int getPublishType() {
        return publishType;
    }

    public void setPublishType(int publishType) {
        this.publishType = publishType;
    }

    public int getRetryFlag() {
        return retryFlag;
    }

    public void setRetryFlag(int retryFlag) {
        this.retryFlag = retryFlag;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getSourceId() {
        return sourceId;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public long getTargetId() {
        return targetId;
    }

    /**
     * Target ids and class ids are one list.
     */
    public List<String> getTargetIds() {
        return classIds;
    }

    public void setTargetIds(List<String> targetIds) {
        // Stores the whole list as given and marks class_id. setClassId instead wraps a single id.
        this.classIds = targetIds;
        mBitMask |= FIELD_CLASS_ID;
    }

    public String getTaskKey() {
        return taskKey;
    }

    public long getUpdateTime() {
        return createTime;
    }

    /**
     * Returns publishFrom.
     */
    public int getUploadStatus() {
        return publishFrom;
    }

    /**
     * The setters from here on store only in-memory members and mark no bit, except those that
     * call a column setter.
     */
    public void setAction(int action) {
        this.action = action;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public void setBizType(int bizType) {
        setSourceFrom(bizType);
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setCollectionFlag(int collectionFlag) {
        this.collectionFlag = collectionFlag;
    }

    public void setDateIndex(int dateIndex) {
        this.dateIndex = dateIndex;
    }

    public void setIsClass(int isClass) {
        this.isClass = isClass;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setPublishShared(int publishShared) {
        this.publishShared = publishShared;
    }

    /**
     * Takes a raw List, passes it on unchecked and writes it through Gson as given.
     */
    public void setRelationIds(List relationIds) {
        setChildIds(relationIds);
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSourceType() {
        return publishFrom;
    }

    public void setSourceType(int sourceType) {
        setSourceFrom(sourceType);
    }

    public void setStudentIds(List studentIds) {
        setChildIds(studentIds);
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setBaseDir(String baseDir) {
        this.baseDir = baseDir;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setPubKind(int pubKind) {
        setSourceFrom(pubKind);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    // ---- Entity ----

    @Override
    public void convertFrom(Cursor cursor) throws ConvertException {
        // Reads each column only if the cursor has it. A projection of a few columns fills just
        // those fields and leaves the others untouched. Every column read marks its bit, so after
        // a full row is loaded, mBitMask covers all the columns read.
        try {
            Gson gson = GsonUtils.getGson();
            int index;
            if ((index = cursor.getColumnIndex("id")) >= 0) {
                setId(cursor.getLong(index));
            }
            if ((index = cursor.getColumnIndex("type")) >= 0) {
                setType(cursor.getInt(index));
            }
            if ((index = cursor.getColumnIndex("class_id")) >= 0) {
                // A null column text gives a null list. Parsing goes straight to the field, and
                // the bit is marked by hand.
                classIds = gson.fromJson(cursor.getString(index), STRING_LIST);
                mBitMask |= FIELD_CLASS_ID;
                // the class the caller published in owns the task (the upload list names it and its school)
                ownerUid = getClassId();
            }
            if ((index = cursor.getColumnIndex("child_id")) >= 0) {
                setChildIds(gson.fromJson(cursor.getString(index), STRING_LIST));
            }
            if ((index = cursor.getColumnIndex("remark")) >= 0) {
                setContent(cursor.getString(index));
            }
            if ((index = cursor.getColumnIndex("create_date")) >= 0) {
                setCreateTime(cursor.getLong(index));
            }
            if ((index = cursor.getColumnIndex("state")) >= 0) {
                setState(cursor.getInt(index));
            }
            if ((index = cursor.getColumnIndex("retry_count")) >= 0) {
                setRetryCount(cursor.getInt(index));
            }
            if ((index = cursor.getColumnIndex("publish_from")) >= 0) {
                setSourceFrom(cursor.getInt(index));
            }
            if ((index = cursor.getColumnIndex("memory_id")) >= 0) {
                remoteId = cursor.getString(index);
                mBitMask |= FIELD_MEMORY_ID;
            }
            if ((index = cursor.getColumnIndex("error_type")) >= 0) {
                setErrorType(cursor.getInt(index));
            }
            if ((index = cursor.getColumnIndex("smart_id")) >= 0) {
                setSmartId(cursor.getString(index));
            }
            if ((index = cursor.getColumnIndex("publish_resource")) >= 0) {
                // Malformed JSON throws a RuntimeException, which the catch below wraps.
                setResources(gson.fromJson(cursor.getString(index), RESOURCE_LIST));
            }
            if ((index = cursor.getColumnIndex("publish_to")) >= 0) {
                // Set directly because publish_to has no setter.
                publishTo = cursor.getInt(index);
                mBitMask |= FIELD_PUBLISH_TO;
            }
            if ((index = cursor.getColumnIndex("compress_retry_count")) >= 0) {
                compressRetryCount = cursor.getInt(index);
                mBitMask |= FIELD_COMPRESS_RETRY_COUNT;
            }
            if ((index = cursor.getColumnIndex("net_retry_count")) >= 0) {
                netRetryCount = cursor.getInt(index);
                mBitMask |= FIELD_NET_RETRY_COUNT;
            }
            if ((index = cursor.getColumnIndex("group_id")) >= 0) {
                setGroupId(cursor.getInt(index));
            }
            if ((index = cursor.getColumnIndex("publish_title")) >= 0) {
                setNoticeType(cursor.getString(index));
            }
        } catch (RuntimeException e) {
            // Wraps RuntimeExceptions from cursor reads or JSON parsing. Fields read before the
            // failure keep their new values.
            throw new ConvertException("PublishTask convert failed. ", e);
        }
    }

    @Override
    public ContentValues getDatabaseContentValues(int bitMask) {
        Gson gson = GsonUtils.getGson();
        ContentValues values = new ContentValues();
        // An id of 0 is left out, so an insert lets the database assign the row id, which
        // setValueOfPrimaryKey then stores.
        if ((bitMask & FIELD_ID) != 0 && id > 0) {
            values.put("id", id);
        }
        if ((bitMask & FIELD_TYPE) != 0) {
            values.put("type", type);
        }
        if ((bitMask & FIELD_CLASS_ID) != 0) {
            // A null list writes SQL NULL, while an empty list writes "[]".
            values.put("class_id", classIds == null ? null : gson.toJson(classIds));
        }
        if ((bitMask & FIELD_CHILD_ID) != 0) {
            values.put("child_id", childIds == null ? null : gson.toJson(childIds));
        }
        if ((bitMask & FIELD_REMARK) != 0) {
            values.put("remark", content);
        }
        if ((bitMask & FIELD_CREATE_DATE) != 0) {
            values.put("create_date", createTime);
        }
        if ((bitMask & FIELD_STATE) != 0) {
            values.put("state", state);
        }
        if ((bitMask & FIELD_RETRY_COUNT) != 0) {
            values.put("retry_count", retryCount);
        }
        if ((bitMask & FIELD_PUBLISH_FROM) != 0) {
            values.put("publish_from", publishFrom);
        }
        if ((bitMask & FIELD_MEMORY_ID) != 0) {
            values.put("memory_id", remoteId);
        }
        if ((bitMask & FIELD_ERROR_TYPE) != 0) {
            values.put("error_type", errorType);
        }
        if ((bitMask & FIELD_SMART_ID) != 0) {
            values.put("smart_id", smartId);
        }
        if ((bitMask & FIELD_PUBLISH_RESOURCE) != 0) {
            // Written as a JSON array, the same form convertFrom reads through RESOURCE_LIST.
            values.put("publish_resource", resources == null ? null : gson.toJson(resources));
        }
        if ((bitMask & FIELD_PUBLISH_TO) != 0) {
            values.put("publish_to", publishTo);
        }
        if ((bitMask & FIELD_COMPRESS_RETRY_COUNT) != 0) {
            values.put("compress_retry_count", compressRetryCount);
        }
        if ((bitMask & FIELD_NET_RETRY_COUNT) != 0) {
            values.put("net_retry_count", netRetryCount);
        }
        if ((bitMask & FIELD_GROUP_ID) != 0) {
            values.put("group_id", groupId);
        }
        if ((bitMask & FIELD_PUBLISH_TITLE) != 0) {
            values.put("publish_title", noticeType);
        }
        return values;
    }

    @Override
    public Long getValueOfPrimaryKey() {
        // A task that has never been saved reports 0 rather than null.
        return id;
    }

    @Override
    public void setValueOfPrimaryKey(long rowId) {
        // Goes through setId, so the id bit is marked as well.
        setId(rowId);
    }

    @Override
    public String toString() {
        // Shows how many resources there are, not what they hold; a null list shows 0.
        return "PublishTask{id=" + id + ", type=" + type + ", state=" + state + ", publishFrom=" + publishFrom
                + ", publishTo=" + publishTo + ", resources=" + (resources == null ? 0 : resources.size()) + "}";
    }
}
