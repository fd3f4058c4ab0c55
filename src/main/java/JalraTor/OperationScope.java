package JalraTor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A timed span around one operation (a statement, a metadata lookup, a page fetch, an HTTP
 * request): it keeps its attributes, the events and the error met while it ran, and its start and
 * end times. Closing the scope ends it, so try-with-resources ends a span on every exit.
 */
public class OperationScope implements AutoCloseable {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<String> events = new ArrayList<String>();
    private Throwable error;
    private long startTime;
    private long endTime;

    public OperationScope(String name) {
        this.name = name;
    }

    /**
     * Only the first start counts; a span that has ended is not started again.
     */
    public void start() {
        if (this.startTime == 0 && this.endTime == 0) {
            this.startTime = System.currentTimeMillis();
        }
    }

    public void begin() {
        start();
    }

    /**
     * A later value for the same key replaces the earlier one; a null value is kept as "".
     */
    public void setAttribute(String key, String value) {
        this.attributes.put(key, value == null ? "" : value);
    }

    public void addEvent(String text) {
        this.events.add(text);
    }

    /**
     * Marks the end of a phase of a span that goes on, such as a page request sent while its rows
     * are still to come: an event with the milliseconds since the start.
     */
    public void endPhase() {
        addEvent("phase ended: " + (System.currentTimeMillis() - this.startTime) + " ms");
    }

    /**
     * The first exception is kept; its message is also recorded as an event.
     */
    public void recordException(Throwable t) {
        if (this.error == null) {
            this.error = t;
        }
        addEvent("exception: " + t);
    }

    /**
     * Ends the span once; a span never started gets its start time now, so its duration is zero.
     */
    public void end() {
        if (this.endTime != 0) {
            return;
        }
        this.endTime = System.currentTimeMillis();
        if (this.startTime == 0) {
            this.startTime = this.endTime;
        }
    }

    @Override
    public void close() {
        end();
    }
}
