/*
 * Keeps an in-memory map from an order, page and child element triple to a word script id, and
 * records each saved script as a row in the session store from DataCenter. Every key is built in
 * one shared static StringBuilder, cleared and refilled as orderId$pageId$childElementId, so o1,
 * p2, c3 give o1$p2$c3, and each method reads it out with toString before returning.
 * deleteWordRecords works only on stored rows, reconciling the pending ones against a list of
 * script ids.
 */
package app.album.render;

import com.soldelix.tonot.common.core.DataCenter;
import com.soldelix.tonot.common.utils.CollectionUtils;

import app.data.local.WordRecordDao;
import app.data.local.WordRecordInfo;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class WordScriptCache {
    private static final StringBuilder keyBuilder;
    public static final WordScriptCache instance = new WordScriptCache();
    private static final HashMap<String, String> scriptMap;

    private WordScriptCache() {
    }

    static {
        StringBuilder sb = new StringBuilder();
        keyBuilder = sb;
        scriptMap = new HashMap<>();
    }

    /**
     * Empties only the in-memory map; stored word records stay.
     */
    public final void clear() {
        scriptMap.clear();
    }

    public final void remove(String orderId, String pageId, String childElementId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(pageId, "pageId");
        Intrinsics.checkNotNullParameter(childElementId, "childElementId");
        StringBuilder sb = keyBuilder;
        kotlin.text.StringsKt.clear(sb);
        sb.append(orderId);
        sb.append("$");
        sb.append(pageId);
        sb.append("$");
        sb.append(childElementId);
        // A missing key is a no-op.
        if (scriptMap.containsKey(sb.toString())) {
            scriptMap.remove(sb.toString());
        }
    }

    public final String get(String orderId, String pageId, String childElementId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(pageId, "pageId");
        Intrinsics.checkNotNullParameter(childElementId, "childElementId");
        StringBuilder sb = keyBuilder;
        kotlin.text.StringsKt.clear(sb);
        sb.append(orderId);
        sb.append("$");
        sb.append(pageId);
        sb.append("$");
        sb.append(childElementId);
        // Null when no script was saved for the triple or it was removed.
        return scriptMap.get(sb.toString());
    }

    /**
     * With pending records A, B, C and script ids A, C, X: A and C are marked processed, B is
     * deleted by row id and X is ignored.
     */
    public final void deleteWordRecords(ArrayList<String> scriptIds) {
        Intrinsics.checkNotNullParameter(scriptIds, "scriptIds");
        if (!CollectionUtils.isEmpty(scriptIds)) {
            WordRecordDao sessionStore = DataCenter.getSessionStore();
            Intrinsics.checkNotNullExpressionValue(sessionStore, "wordRecordDao");
            List<WordRecordInfo> findPendingRecords = sessionStore.findPendingRecords();
            HashMap recordsByScriptId = new HashMap();
            for (WordRecordInfo wordRecordInfo : findPendingRecords) {
                Intrinsics.checkNotNullExpressionValue(wordRecordInfo, "wordRecordInfo");
                String scriptId = wordRecordInfo.getScriptId();
                Intrinsics.checkNotNullExpressionValue(scriptId, "wordRecordInfo.scriptId");
                // If two pending records share a script id, the later replaces the earlier here,
                // and the earlier is neither marked nor deleted.
                recordsByScriptId.put(scriptId, wordRecordInfo);
            }
            ArrayList matchedRecords = new ArrayList();
            for (String scriptId : scriptIds) {
                WordRecordInfo matched = (WordRecordInfo) recordsByScriptId.get(scriptId);
                if (matched != null) {
                    matchedRecords.add(matched);
                    // Removing the match keeps it out of the delete pass and makes a repeated id
                    // in scriptIds match only once.
                    recordsByScriptId.remove(scriptId);
                }
            }
            if (!CollectionUtils.isEmpty(matchedRecords)) {
                sessionStore.markProcessed(matchedRecords);
            }
            // What remains are pending records whose script id was not in the list.
            if (!CollectionUtils.isEmpty(recordsByScriptId.values())) {
                List rowIds = new ArrayList();
                for (WordRecordInfo next : (Collection<WordRecordInfo>) recordsByScriptId.values()) {
                    Intrinsics.checkNotNullExpressionValue(next, "value");
                    rowIds.add(Long.valueOf(next.getRowId()));
                }
                sessionStore.deleteByRowIds(rowIds);
            }
        }
    }

    public final void saveWordScript(String orderId, String classId, String userId, String pageId, String childElementId, String scriptId) {
        Intrinsics.checkNotNullParameter(orderId, "orderId");
        Intrinsics.checkNotNullParameter(classId, "classId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(pageId, "pageId");
        Intrinsics.checkNotNullParameter(childElementId, "childElementId");
        Intrinsics.checkNotNullParameter(scriptId, "scriptId");
        StringBuilder sb = keyBuilder;
        kotlin.text.StringsKt.clear(sb);
        sb.append(orderId);
        sb.append("$");
        sb.append(pageId);
        sb.append("$");
        sb.append(childElementId);
        String key = sb.toString();
        Intrinsics.checkNotNullExpressionValue(key, "mSb.toString()");
        // A new script for the same triple replaces the old one in the map; classId and userId go
        // only into the inserted record, not the key.
        scriptMap.put(key, scriptId);
        DataCenter.getSessionStore().insert(new WordRecordInfo(classId, orderId, userId, scriptId, 0, 1));
    }
}
