package JalraTor;

class SegmentDirectory
{
}
