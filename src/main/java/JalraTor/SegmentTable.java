package JalraTor;

class SegmentTable
{
  SegmentHeader sectionA = new SegmentHeader();
  SegmentDirectory sectionB = new SegmentDirectory();
  SegmentIndex sectionC = new SegmentIndex();
  
  int count = 0;
  IntList primaryIds = new IntList();
  OffsetList offsets = new OffsetList();
  boolean flag = false;
  int version = 0;
  
  SegmentEntryList entries = new SegmentEntryList();
  PeEntryList peList = new PeEntryList();
  
  CoderList pipeline = new CoderList();
  IntList segments = new IntList();
  
  IntList secondaryIds = new IntList();
  
  int totalSize()
  {
    int total = 0;
    for (int i = 0; i < entries.size(); i++)
    {
      total += entries.get(i).length;
    }
    
    return total;
  }
  
  /**
   * Returns the position in peList of the first entry with the given id, or -1 if none.
   */
  int indexOfPe(int peId)
  {
    for (int i = 0; i < peList.size(); i++)
    {
      if (peList.get(i).id == peId)
        return i;
    }
    return -1;
  }
  
  /**
   * Walks offsets from the end and returns the last one whose index matches no PE entry offset;
   * returns 0 when empty or when every index matches.
   */
  long lastUnmatchedOffset()
  {
    if (offsets.isEmpty())
    {
      return 0L;
    }
    for (int i = offsets.size() - 1; i >= 0; i--)
    {
      // The index i is compared with PE offsets, not the stored offset value.
      if (indexOfPeByOffset(i) < 0)
        return offsets.getLong(i);
    }
    return 0L;
  }
  
  int indexOfPeByOffset(int offset)
  {
    for (int i = 0; i < peList.size(); i++)
    {
      if (peList.get(i).offset == offset)
        return i;
    }
    return -1;
  }
  
  boolean containsMarker()
  {
    if (entries == null || entries.size() <= 0)
    {
      return false;
    }
    int c = entries.size();
    
    for (int i = 0; i < c; i++)
    {
      if (entries.get(i).type == 116459265L) return true;
    }
    return false;
  }
}
