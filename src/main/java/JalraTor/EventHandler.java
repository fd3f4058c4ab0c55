package JalraTor;

import java.util.List;

/**
 * This interface handles events
 */

public interface EventHandler
{
    /**
     * Handle the event.
     *
     * @param event The event
     */
    public void handle(Object event);

    /**
     * Return true if this handler matches this event.
     *
     * @param event Event to compare with this handler.
     *
     * @return True, if this handler matches the event.
     */
    public boolean matches4(Object event);

    /**
     * Handle all the events.
     *
     * @param events The list of events to process.
     */
    public boolean handleAll(List<Object> events);
}
