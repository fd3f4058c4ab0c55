/*
 * Runs as a worker that drains a shared queue of event records and runs each one through a script
 * runner from the engine. The loop waits while the engine has no context or
 * EngineOptions.isEnabled(55) is false. It stops when stopRequested is set or after 20 empty polls
 * in a row. A failed event becomes a new record for the configured error event, which is added
 * back to the same queue and dispatched by a later pass of the loop.
 */
package JalraTor;

import java.util.ArrayList;

class EventDispatcher implements Runnable {
	private ScriptHost engine;
	/**
	 * Shared with producers; every access here is synchronized on the list itself.
	 */
	private ArrayList<EventRecord> queue = null;
	public boolean stopRequested = false;

	public EventDispatcher(ScriptHost engine, ArrayList<EventRecord> queue) {
		this.engine = engine;
		this.queue = queue;
	}

	@Override
	public void run() {
		// gives up after 20 consecutive polls that found the queue empty
		int idleCnt = 0;

		while (!this.stopRequested && idleCnt < 20) {
			EventRecord eventRecord = null;
			// These waits do not count toward the idle limit, so a dispatcher without a context
			// keeps polling every 500 ms until it is stopped or interrupted.
			if ((this.engine.getContext() == null) || (!EngineOptions.isEnabled(55))) {
				try {
					Thread.sleep(500L);
				} catch (Exception e) {
					break;
				}

				continue;
			}

			synchronized (this.queue) {
				// Removes from the front, so events run in insertion order.
				if (this.queue.size() > 0) {
					eventRecord = this.queue.get(0);
					this.queue.remove(0);
				} else {
					idleCnt++;
					// Waits on the queue with a limit of 100 before the next poll.
					ListUtil.await(this.queue, 100);
				}
				// Signals on both paths so that waiting producers or other consumers can recheck
				// the queue.
				ListUtil.signal(this.queue);
			}

			if (eventRecord == null) {
				continue;
			}

			// Reset only after a real event, so the 20-poll limit counts consecutive empty polls.
			idleCnt = 0;
			// Runs outside the lock so producers can keep adding events while a script runs.
			dispatchEvent(eventRecord);
		}
	}

	public void dispatchEvent(EventRecord eventRecord) {
		try {
			try {
				// Each event gets a new runner bound to the event's scope; non-null items are
				// wrapped in ItemAdapter, and null ones pass as null.
				JavaScriptRunner worker = this.engine.createRunner(null, null, null,
						eventRecord.scope, 8);
				worker
						.runEvent(
								eventRecord.name,
								eventRecord.inputItem == null ? null : new ItemAdapter(
										eventRecord.inputItem),
								eventRecord.parameters,
								eventRecord.outputItem == null ? null : new ItemAdapter(
										eventRecord.outputItem),
								eventRecord.extraItem == null ? null : new ItemAdapter(
										eventRecord.extraItem));
			} catch (Throwable exception) {
				// report the failure as an error event, unless the error event itself failed
				if ((!StringUtils3.isNullOrEmpty(ScriptHost.errorEvent))
						&& (!eventRecord.name
								.toLowerCase()
								.equals(ScriptHost.errorEvent.toLowerCase()))) {
					// The error record carries the message, script name, type and timestamp for
					// the error event handler.
					RowKey element = new RowKey();
					element.put(
							"message",
							"Exception caused when trying to execute the event "
									+ eventRecord.name + ".\n"
									+ DataException.describe(exception));

					element.put("script", eventRecord.name);
					element.put("type", "error");
					element.put("timestamp", BridgeLogger.timestamp());
					EventRecord errorEventRecord = new EventRecord(
							ScriptHost.errorEvent, element, null, null, null);
					// Added under the same lock and signalled so the run loop picks it up.
					synchronized (this.queue) {
						this.queue.add(errorEventRecord);
						ListUtil.signal(this.queue);
					}
				}
			}
		} catch (ConnectorException e) {
			// A ConnectorException raised while building the error record is rethrown unchecked.
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
		}
	}
}
