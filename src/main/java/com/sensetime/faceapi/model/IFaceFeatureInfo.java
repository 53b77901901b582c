package com.sensetime.faceapi.model;

import androidx.annotation.Keep;

/**
 * 人脸特征接口
 */
@Keep
public interface IFaceFeatureInfo {

    /**
     * 设置组Id
     *
     * @param groupId 分组id
     */
    void setGroupId(int groupId);

    /**
     * 特征向量
     *
     * @return byte[] 特征向量数据
     */
    byte[] getFeature();

    /**
     * 组Id
     *
     * @return int 组id
     */
    int getGroupId();

    /**
     * 获取质量
     *
     * @return float 质量
     */
    float getQuality();

    /**
     * 设置特征分数
     *
     * @param score 特征分数
     */
    void setFeatureScore(float score);
}
