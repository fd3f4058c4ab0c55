package JalraTor;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.MenuComponent;
import java.awt.Toolkit;

/**
 * Keeps a user interface responsive while a session waits on its event dispatch thread: the
 * events already queued are dispatched before the wait goes on. Elsewhere it does nothing.
 */
final class EventPump {

	private EventPump() {
	}

	static void process(TimedSession session) {
		if (GraphicsEnvironment.isHeadless() || !EventQueue.isDispatchThread())
			return;
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		try {
			while (queue.peekEvent() != null) {
				AWTEvent event = queue.getNextEvent();
				Object source = event.getSource();
				if (event instanceof ActiveEvent)
					((ActiveEvent) event).dispatch();
				else if (source instanceof Component)
					((Component) source).dispatchEvent(event);
				else if (source instanceof MenuComponent)
					((MenuComponent) source).dispatchEvent(event);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
