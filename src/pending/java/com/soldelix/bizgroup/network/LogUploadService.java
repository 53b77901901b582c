package com.soldelix.bizgroup.network;

import com.soldelix.bizgroup.model.OssTokenResponse;
import com.soldelix.tonot.common.network.BaseResponse;
import com.soldelix.tonot.common.network.TimelineService;

import j.b0;

import n.b;
import n.z.o;

/**
 * generateStsToken sends no body. The other two take a body the caller builds, so no model class
 * here fixes their JSON shape.
 */
public interface LogUploadService {
    @o("/v1/generateststoken")
    b<OssTokenResponse> generateStsToken();

    @o("/v1/requestuploadloginfo")
    b<TimelineService.UploadInfoResponse> requestUploadLogInfo(@n.z.a b0 body);

    @o("/v1/uploadloginfo")
    b<BaseResponse> uploadLogInfo(@n.z.a b0 body);
}
