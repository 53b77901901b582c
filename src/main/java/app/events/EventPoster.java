/*
 * Defines the event payload classes that travel over the default greenrobot EventBus, plus static
 * helpers that build one new event per call and post it there. Marker classes carry no fields, so
 * subscribers tell them apart by type alone. The loading helpers share BooleanEvent, so one
 * subscriber method receives both show and hide and must read its flag. Delivery reaches only
 * subscribers registered on EventBus.getDefault().
 */
package app.events;

import album.storage.PageRelationInfo;
import com.soldelix.bizteacher.model.TimeFilterModel;

import org.greenrobot.eventbus.EventBus;

public class EventPoster {

    public static class SyncEvent {

    }

    public static class ShowEvent {

    }

    public static class CancelEvent {

    }

    public static class HideEvent {

    }

    public static class EmptyEvent {

    }

    public static class LoadEvent {

    }

    public static class ClearEvent {

    }

    public static class RefreshEvent {

    }

    public static class ReloadEvent {

    }

    public static class ResumeEvent {

    }

    public static class BooleanEvent {

        public boolean flag;

        public BooleanEvent(boolean enable) {
            this.flag = enable;
        }
    }

    public static class ObjectEvent {
        public PageRelationInfo data;

        public ObjectEvent(PageRelationInfo data) {
            this.data = data;
        }
    }

    public static class ToggleEvent {

        /**
         * Defaults to true, so the no-argument constructor produces an enabled event.
         */
        public boolean enabled = true;

        public ToggleEvent() {

        }

        public ToggleEvent(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class FlagEvent {
        private boolean enabled;

        public FlagEvent(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return enabled;
        }
    }

    public static class TimestampEvent {

        public long timeMillis;

        public TimestampEvent(long timeMillis) {
            this.timeMillis = timeMillis;
        }

    }

    public static class IndexEvent {
        public int index;

        public IndexEvent(int index) {
            this.index = index;
        }
    }

    public static class PageStateEvent {
        public int width;
        public int height;
        public boolean flag;
    }

    public static class PageRangeEvent {

        /**
         * The constructor does not set these, so they stay -1 until a caller assigns them.
         */
        public int min = -1;
        public int max = -1;
        public int start;
        public int end;

        /**
         * The arguments are stored as given, start from cur and end from offset, with no ordering
         * or range check.
         */
        public PageRangeEvent(int cur, int offset) {
            this.start = cur;
            this.end = offset;
        }
    }

    public static class TimeFilterEvent {
        public TimeFilterModel timeFilter;
    }

    /**
     * Example: postShowLoading() delivers BooleanEvent with flag true, and postHideLoading()
     * delivers the same type with flag false.
     */
    public static void postShowLoading() {
        EventBus.getDefault().post(new EventPoster.BooleanEvent(true));
    }

    public static void postHideLoading() {
        EventBus.getDefault().post(new EventPoster.BooleanEvent(false));
    }

    /**
     * The given info is wrapped without a null check, so a null argument reaches subscribers as a
     * null data field.
     */
    public static void postUpdateUser(PageRelationInfo fileRelation) {
        EventBus.getDefault().post(new EventPoster.ObjectEvent(fileRelation));
    }

    public static void postPlaceholder() {
        EventBus.getDefault().post(new EventPoster.EmptyEvent());
    }

    public static void postIndex(int index) {
        EventBus.getDefault().post(new EventPoster.IndexEvent(index));
    }
}
