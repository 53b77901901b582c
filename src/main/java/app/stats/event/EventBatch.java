/*
 * Groups statistics events under an id and a recognition mode; events accumulate in insertion
 * order through addEvent, and getEvents returns the live list, so changes made through it alter
 * the batch.
 */
package app.stats.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Statistic Event Batch
 *
 */
public class EventBatch {
    private final int id;
    private final RecognitionMode mode;

    List<StatsEvent> events ;

    public EventBatch(int id, RecognitionMode mode){
        this.events = new ArrayList<>();

        this.id = id;
        this.mode = mode;
    }

    public void addEvent(StatsEvent event){
        events.add(event);
    }

    public int getEventCount(){
        return events.size();
    }

    public int getId() {
        return id;
    }

    public List<StatsEvent> getEvents() {
        return events;
    }

    public RecognitionMode getMode() {
        return mode;
    }
}
