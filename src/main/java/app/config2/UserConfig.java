package app.config2;

import android.os.Looper;

import app.data.base.BaseConfig;

/**
 * Settings stored under integer keys on the main looper. Setters for 7, 8, 10 and 46 do not
 * commit; their values persist only after a later commit. The other setters commit at once.
 */
public class UserConfig extends BaseConfig {
    public UserConfig(UserDatabase db) {
        super(db, "userconfig", Looper.getMainLooper());
    }

    public void setLongSetting7(long value) {
        setLong(7, value);
    }

    public long getLongSetting7() {
        return getLong(7, 0L);
    }

    /** Setting 7: the update version the user chose to skip (0 = none). */
    public long getSkippedVersion() {
        return getLongSetting7();
    }

    public void setIntSetting8(int value) {
        setInt(8, value);
    }

    public int getIntSetting8() {
        return getInt(8, 0);
    }

    public void setIntSetting10(int value) {
        setInt(10, value);
    }

    public int getIntSetting10() {
        return getInt(10, 0);
    }

    public void setIntSetting20(int value) {
        setInt(20, value);
        commit();
    }

    public int getIntSetting20() {
        return getInt(20, 0);
    }

    public void setIntSetting21(int value) {
        setInt(21, value);
        commit();
    }

    public int getIntSetting21() {
        return getInt(21, 0);
    }

    public int getIntSetting22() {
        return getInt(22, 0);
    }

    public void setStringSetting23(String value) {
        setString(23, value);
        commit();
    }

    public String getStringSetting23() {
        return getString(23, "");
    }

    public void setIntSetting24(int value) {
        setInt(24, value);
        commit();
    }

    public int getIntSetting24() {
        return getInt(24, 0);
    }

    /**
     * Stored as int 1 or 0; only 1 reads as true.
     */
    public boolean isIntSetting25Set() {
        return getInt(25, 0) == 1;
    }

    public void setSetting25(boolean set) {
        setInt(25, set ? 1 : 0);
        commit();
    }

    /**
     * Defaults to true while unset, as do 34, 35 and 43.
     */
    public boolean isSetting26() {
        return getBoolean(26, true);
    }

    public void setSetting26(boolean set) {
        setBoolean(26, set);
        commit();
    }

    public boolean isSetting28() {
        return getBoolean(28, false);
    }

    public void setSetting28(boolean set) {
        setBoolean(28, set);
        commit();
    }

    /**
     * Written as a raw int. Any value other than 1, for example 2, reads as false.
     */
    public boolean isSetting32() {
        return getInt(32, 0) == 1;
    }

    public void setIntSetting32(int value) {
        setInt(32, value);
        commit();
    }

    public void setIntSetting39(int value) {
        setInt(39, value);
        commit();
    }

    public int getIntSetting39() {
        return getInt(39, 0);
    }

    /**
     * True from 2 upward. A value of 1 gives false.
     */
    public boolean hasIntSetting39AboveOne() {
        return getInt(39, 0) > 1;
    }

    public void setIntSetting40(int value) {
        setInt(40, value);
        commit();
    }

    public int getIntSetting40() {
        return getInt(40, 0);
    }

    public void setLongSetting41(long value) {
        setLong(41, value);
        commit();
    }

    public long getLongSetting41() {
        return getLong(41, 0L);
    }

    public void setIntSetting44(int value) {
        setInt(44, value);
        commit();
    }

    public int getIntSetting44() {
        return getInt(44, 0);
    }

    /**
     * True from 2 upward. A value of 1 gives false.
     */
    public boolean hasIntSetting44AboveOne() {
        return getInt(44, 0) > 1;
    }

    public void setSetting47(boolean set) {
        setBoolean(47, set);
        commit();
    }

    public boolean isSetting47() {
        return getBoolean(47, false);
    }

    public void setStringSetting46(String value) {
        setString(46, value);
    }

    public String getStringSetting46() {
        return getString(46, "");
    }

    public void setFloatSetting48(float value) {
        setFloat(48, value);
        commit();
    }

    /**
     * The caller supplies the default returned when the value is unset.
     */
    public float getFloatSetting48(float defValue) {
        return getFloat(48, defValue);
    }

    public void setStringSetting2(String value) {
        setString(2, value);
        commit();
    }

    public String getStringSetting2() {
        return getString(2, "");
    }

    public void setSetting38(boolean set) {
        setBoolean(38, set);
        commit();
    }

    public boolean isSetting38() {
        return getBoolean(38, false);
    }

    public void setSetting34(boolean set) {
        setBoolean(34, set);
        commit();
    }

    public boolean isSetting34() {
        return getBoolean(34, true);
    }

    public void setSetting35(boolean set) {
        setBoolean(35, set);
        commit();
    }

    public boolean isSetting35() {
        return getBoolean(35, true);
    }

    public void setSetting36(boolean set) {
        setBoolean(36, set);
        commit();
    }

    public boolean isSetting36() {
        return getBoolean(36, false);
    }

    public void setSetting37(boolean set) {
        setBoolean(37, set);
        commit();
    }

    public boolean isSetting37() {
        return getBoolean(37, false);
    }

    public void setSetting43(boolean set) {
        setBoolean(43, set);
        commit();
    }

    public boolean isSetting43() {
        return getBoolean(43, true);
    }

    /**
     * Whether uploads may run on mobile data (key 5); off until the user allows it. The settings
     * switch and the upload prompts write the same key.
     */
    public boolean isMobileNetworkAllowed() {
        return getBoolean(5, false);
    }

    public boolean isCellularSyncEnabled() {
        return isMobileNetworkAllowed();
    }

    public boolean isUseCellularNetwork() {
        return isMobileNetworkAllowed();
    }

    public void setCellularSyncEnabled(boolean enabled) {
        setBoolean(5, enabled);
        commit();
    }

    public void setCellularUploadEnabled(boolean enabled) {
        setCellularSyncEnabled(enabled);
    }

    /** The home banner shows until the teacher closes it (key 45). */
    public boolean shouldShowBanner() {
        return getBoolean(45, true);
    }

    public void setShowBanner(boolean show) {
        setBoolean(45, show);
        commit();
    }

    /**
     * Whether downloads unzip with the new plan (Downloadable). Nothing in the app writes this key
     * (49), so it stays off and the old plan is used.
     */
    public boolean isNewUnzipPlanEnabled() {
        return getBoolean(49, false);
    }

    /** Whether videos are compressed with the new transcoder (VideoUploadHelper); nothing writes key 50, so the old compressor is used. */
    public boolean isNewVideoCompress() {
        return getBoolean(50, false);
    }

    /** Setting 8: update prompt state (0 none, 1 offered, 2 handled); the update dialog resets it. */
    public int getUpdateState() {
        return getIntSetting8();
    }

    public void setUpdateState(int state) {
        setIntSetting8(state);
        commit();
    }

    /** Setting 44: novice guide state (1 just finished, 2 shown on home, 3 skipped). */
    public int getGuideState() {
        return getIntSetting44();
    }

    public void setGuideState(int state) {
        setIntSetting44(state);
    }

    /** Setting 36: the home guide bubble was closed for good. */
    public boolean isGuideDismissed() {
        return isSetting36();
    }

    public void setGuideDismissed(boolean dismissed) {
        setSetting36(dismissed);
    }

    /** Setting 37: the home guide was skipped (home opened from the guide's skip). */
    public void setGuideSkipped(boolean skipped) {
        setSetting37(skipped);
    }

    /** Setting 41: when the current camera session started (ms). */
    public long getCameraStartTime() {
        return getLongSetting41();
    }

    public void setSnapStartTime(long startMillis) {
        setLongSetting41(startMillis);
    }

    /** Setting 40: photos taken in the camera session that are not published yet. */
    public int getCameraPhotoCount() {
        return getIntSetting40();
    }

    public void setCameraPhotoCount(int count) {
        setIntSetting40(count);
    }

    public void setPhotoCount(int count) {
        setCameraPhotoCount(count);
    }

    /** Setting 10: publish explain dialog state (the publish screens set 1 after a first publish, 2 shown). */
    public int getExplainDialogState() {
        return getIntSetting10();
    }

    public void setExplainDialogState(int state) {
        setIntSetting10(state);
        commit();
    }

    /** Setting 47: the multi-photo tip waits to be shown on home. */
    public boolean isMultiPhotoTipPending() {
        return isSetting47();
    }

    public void setMultiPhotoTipPending(boolean pending) {
        setSetting47(pending);
    }

    /** Setting 24: how often the multi-photo tip was shown. */
    public int getMultiPhotoTipCount() {
        return getIntSetting24();
    }

    public void setMultiPhotoTipCount(int count) {
        setIntSetting24(count);
    }

    /** Setting 51: the guide's status tip was shown (GuideDialogManager). */
    public void setTipShown(boolean shown) {
        setBoolean(51, shown);
        commit();
    }

    /** Setting 52: start time (ms) the grouped gallery opens from at the end of the guide; 0 = all. */
    public long getGroupedStart() {
        return getLong(52, 0L);
    }

    /** Setting 53: how many photos the user has grouped; the gallery prompt shows only while 0. */
    public int getGroupedCount() {
        return getInt(53, 0);
    }

    /** Setting 54: the user's mode; in mode 2 the guide posts ToggleHolder changes. */
    public int getMode() {
        return getInt(54, 0);
    }

    /** Setting 55: the camera storage choice (-1 not asked yet; the dialog stores 1 or 2). */
    public int getGuideChoice() {
        return getInt(55, -1);
    }

    public void setGuideChoice(int choice) {
        setInt(55, choice);
        commit();
    }

    /** Key 56: the second publish button on the publish screen; nothing writes it, so it stays off. */
    public boolean isAltPublishEnabled() {
        return getBoolean(56, false);
    }

    /** Key 57: the publish-to-album button on the group publish screen; nothing writes it, so it stays off. */
    public boolean isAlbumPublishEnabled() {
        return getBoolean(57, false);
    }

    /** Key 58: the message of the upload confirm dialog (empty when unset). */
    public String getUploadTip() {
        return getString(58, "");
    }

    /** Key 59: the publish button on the batch edit screen; nothing writes it, so publishing stays allowed. */
    public boolean canPublish() {
        return getBoolean(59, true);
    }

    /** Key 60: 0 until the first batch publish succeeds, then 1. */
    public int getPublishFlag() {
        return getInt(60, 0);
    }

    public void setPublishFlag(int flag) {
        setInt(60, flag);
        commit();
    }
}
