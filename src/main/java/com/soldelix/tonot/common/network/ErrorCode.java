/*
 * Numeric codes to compare against BaseResponse.errCode and
 * OtherErrorCodeException.getErrorCode(), with 0 meaning success. The constants are not in numeric
 * order; their values fall in a 10000 range, a 20000 range and the single value 30001.
 */
package com.soldelix.tonot.common.network;

public interface ErrorCode {
    /**
     * Interface fields are implicitly public static final, so these are compile-time constants
     * usable as switch cases.
     */
    int OK = 0;

    int ERR_INVALID_TOKEN = 10001;

    // 参数错误
    int ERR_INVALID_PARAM = 10002;

    // 用户权限不足
    int ERR_NO_PERMISSION = 10003;

    // 作业不存在待办箱
    int ERR_NOT_FOUND_IN_DRAFT = 10007;

    // 邀请码错误
    int ERR_INVALID_INVITE_CODE = 10004;

    // 老师已有绑定手机号
    int ERR_TEACHER_BINDED = 10005;

    // 用户不存在
    int ERR_USER_NOT_EXIST = 10006;

    int ERR_MUST_BE_TEACHER = 10008;
    int ERR_SERVER_FAILED = 20001;

    int ERR_CREATE_USER = 20002;
    // 用户不是老师
    int NOT_TEACHER = 10025;
    int ERR_ALREADY_UPLOAD = 10027;
    int ERR_ADD_CHILD_EXIST = 10028;
    int ERR_CREATE_CLASS_EXIST = 10029;

    // 发布的内容中没有孩子不是在这个班级的
    int PUBLISH_NO_CHILD = 10012;
    // 用户提交了重复的数据
    int REPEAT_DELETE = 10021;
    // 用户处理了该消息
    int PROCESSED = 10032;
    // 相册已经提交
    int ERROR_ALBUM_COMMITTED = 10078;
    // 用户未付款
    int ERROR_NOT_PAY = 10081;
    // 发布的内容有重复未发布的家长
    int PUBLISH_CONTENT_DUPLICATED = 20004;
    // 微信接口出错
    int ERR_WECHAT_API = 30001;
}
