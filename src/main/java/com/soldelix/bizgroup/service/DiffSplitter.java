/*
 * Declares a Service2 contract that turns UpdateDiffItem lists and directory paths into string
 * pairs, builds a diff URL from key, version and protocol strings, and accepts integer error
 * codes.
 */
package com.soldelix.bizgroup.service;

import androidx.core.util.Pair;

import app.service.Service2;

import com.soldelix.bizgroup.model.UpdateDiffItem;

import java.util.List;

public interface DiffSplitter extends Service2 {
    void onError(int errorCode);

    Pair<String, String> splitDiffFiles(List<UpdateDiffItem> diffItems, String md5BaseDir, String targetDir, String md5File, int diffMode);

    Pair<String, String> splitDiffPaths(List<UpdateDiffItem> diffItems, String downloadRootDir, String targetDir);

    String buildDiffUrl(String appKey, String previousApkVersion, String currentApkVersion, String mod, String patchUrl, String protocolVersion);
}
