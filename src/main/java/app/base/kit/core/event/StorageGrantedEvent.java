package app.base.kit.core.event;

/**
 * Posted once when storage permission is granted after the user first declined the camera storage
 * choice (SettingActivity). Carries no data.
 */
public class StorageGrantedEvent {
}
