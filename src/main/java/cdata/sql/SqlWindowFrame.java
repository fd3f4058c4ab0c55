package cdata.sql;

/**
 * The frame of a window: ROWS or RANGE, from a start bound to an optional end bound.
 */
public class SqlWindowFrame
{
	private final WinFrameType type;
	private final WinFrameOption start;
	private final WinFrameOption end;

	public SqlWindowFrame(WinFrameType type, WinFrameOption start, WinFrameOption end)
	{
		this.type = type;
		this.start = start;
		this.end = end;
	}

	public WinFrameType getType()
	{
		return type;
	}

	public WinFrameOption getStart()
	{
		return start;
	}

	public WinFrameOption getEnd()
	{
		return end;
	}
}
