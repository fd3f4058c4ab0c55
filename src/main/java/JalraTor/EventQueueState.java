package JalraTor;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * State shared with the guarded AWT event queue: the queue in use, an event held back for
 * dispatch, and how deeply queues are nested.
 */
class EventQueueState {
    static EventQueue current = null;
    static AWTEvent pending = null;
    static int depth = 0;
}
