package JalraTor;

import java.util.EventListener;

/**
 * The common type of the listeners that a sender, reader or session hands its events to.
 */
public interface SessionBase extends EventListener {
}
