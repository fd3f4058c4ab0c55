package JalraTor;

class SegmentHeader
{
}
