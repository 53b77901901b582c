package app.lib.base.common.event;

/**
 * Tells MineFragment to re-read the settings tips (update prompt state) and refresh its badge.
 */
public class SettingTipsEvent {
}
