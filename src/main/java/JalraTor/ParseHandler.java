package JalraTor;

/**
 * Receives each segment that a SegmentBuilder has finished.
 */
interface ParseHandler
{
	void onSegment(Segment segment);
}
