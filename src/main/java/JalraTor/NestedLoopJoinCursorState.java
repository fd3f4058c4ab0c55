package JalraTor;

/**
 * The cursor state of a nested-loop join: it holds no rows of its own, so every right row comes
 * fresh from the source, a scan is never cut short, and the source is read again from its start
 * for each left row. MergeJoinCursorState is the merge-join state that buffers rows instead.
 */
class NestedLoopJoinCursorState implements CursorState
{
	@Override
	public boolean isOpen()
	{
		return true;
	}

	@Override
	public ValueList getCursor()
	{
		return null;
	}

	@Override
	public boolean moveTo(ValueList offset, boolean relative, boolean irregular)
	{
		return false;
	}

	@Override
	public boolean isEndOfData()
	{
		return true;
	}
}
