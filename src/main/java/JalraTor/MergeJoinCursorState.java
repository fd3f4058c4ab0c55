/*
 * Keeps cursor pages either as one current page or in a FIFO queue; getCursor hands out queued
 * pages first while draining, then the current page once.
 */
package JalraTor;

import java.util.LinkedList;
import java.util.Queue;

class MergeJoinCursorState implements CursorState
{
	private Queue<ValueList> pending = new LinkedList<ValueList>();
	private ValueList current = null;
	private boolean draining;
	private boolean initial = true;
	private int queuedCount;

	@Override
	public boolean isOpen()
	{
		return false;
	}

	@Override
	public ValueList getCursor()
	{
		ValueList page;

		if (this.queuedCount > 0 && this.draining)
		{
			page = this.pending.poll();
			this.queuedCount--;
		}
		else
		{
			page = this.current;
			this.current = null;
		}

		return page;
	}

	@Override
	public boolean moveTo(ValueList page, boolean queueOnly, boolean dropQueued)
	{
		if (page == null)
		{
			this.queuedCount = this.pending.size();
			this.draining = this.queuedCount > 0;
			return true;
		}
		else if (queueOnly)
		{
			this.pending.add(page);
			return false;
		}
		else if (dropQueued)
		{
			this.pending.clear();
			this.draining = false;

			if (this.current == null)
				this.current = page;
		}
		else
		{
			this.current = page;
			this.draining = true;
		}

		// queuedCount is refreshed only here and on a null page, not on queue-only adds: after
		// queueing A and B, moveTo(C, false, false) makes getCursor return A, B, then C.
		this.queuedCount = this.pending.size();
		return !dropQueued;
	}

	@Override
	public boolean isEndOfData()
	{
		// Returns true only on the first call.
		boolean zero = this.initial;
		this.initial = false;
		return zero;
	}
}
