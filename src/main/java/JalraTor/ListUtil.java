package JalraTor;

/**
 * Waiting on a shared queue and waking its waiters; the caller holds the queue's monitor.
 */
class ListUtil
{
	/**
	 * Waits until the queue is signalled or the time runs out; an interrupt ends the wait early.
	 */
	static void await(Object queue, long millis)
	{
		try {
			queue.wait(millis);
		}
		catch (InterruptedException e) {
		}
	}

	static void signal(Object queue)
	{
		queue.notifyAll();
	}
}
