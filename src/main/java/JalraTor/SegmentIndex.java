package JalraTor;

class SegmentIndex
{
}
