/*
 * Cursor over fixed-width entries of six units in a CharWindow, each holding a head (key), a tail
 * (count) and a child (base cursor). Every accessor reads or writes either a wide Header or the
 * PageCursor3 view at the current position, chosen by useWide. next, previous and advance(int)
 * move that view, and copies made by copy2 and copyAt share the same wide Header object.
 */
package JalraTor;

class EntryCursor extends CharCursor
{
  /**
   * Copies hold this same Header reference, so a write through one cursor is seen by all the
   * others.
   */
  private Header wideEntry;
  private boolean useWide;
  
  private PageCursor3 narrowEntry = null;
    
  public EntryCursor(CharWindow buffer, int position)
  {
    super(buffer, position);
    narrowEntry = new PageCursor3(buffer, position);
  }
  
  // entries are 6 units wide
  public PageCursor3 entryAt(int offset)
  {
    // For example, position 12 and offset 2 address the entry at unit 24.
    return new PageCursor3(buffer, position + (offset * 6));
  }
  
  public void writeEntry(int offset, PageCursor3 entry)
  {
   // Copies the three fields of entry into the slot at offset without moving this cursor.
   PageCursor3 at = new PageCursor3(buffer, position + (offset * 6));
   at.writeTail(entry.readTail());
   at.writeHead(entry.readHead());
   at.writeChild(entry.readChild());
  }
  
  public short getKey()
  {
    if(useWide)
    {
      return wideEntry.start;
    }
    
    return narrowEntry.readHead();
  }
  
  public void setKey(short value)
  {
    if(useWide)
    {
      wideEntry.start = value;
    }
    else
    {
      narrowEntry.writeHead(value);
    }
  }
  
  public short getCount()
  {
    if(useWide)
    {
      return wideEntry.end;
    }
    
    return narrowEntry.readTail();
  }

  public short setCount(short value)
  {
    if(useWide)
    {
      wideEntry.end = value;
    }
    else
    {
      narrowEntry.writeTail(value);
    }
    
    return value;
  }
  
  /**
   * This adds to the count, not the position. A short argument selects this overload, while an int
   * argument selects advance(int), which moves the cursor. The sum wraps as a short, so a count of
   * 32767 advanced by 1 becomes -32768.
   */
  public void advance(short offset)
  {
    setCount((short)(getCount() + offset));
  }
  
  public Header snapshot()
  {
    if(useWide)
    {
      return wideEntry.copy();
    }
    else
    {
      return new Header(narrowEntry);
    }
  }
  
  public void restore(Header image)
  {
    if(useWide)
    {
      wideEntry.end = image.end;
      wideEntry.start = image.start;
      wideEntry.tag = image.tag;
    }
    else
    {
      // Writes tail, head and child in the same order that writeEntry uses.
      narrowEntry.writeTail(image.end);
      narrowEntry.writeHead(image.start);
      narrowEntry.writeChild(image.tag);
    }
  }
  
  public CharCursor getBase()
  {
    if(useWide)
    {
      return wideEntry.tag;
    }
    
    return narrowEntry.readChild();
  }
  
  public CharCursor setBase(CharCursor value)
  {
    if(useWide)
    {
      wideEntry.tag = value;
    }
    else
    {
      narrowEntry.writeChild(value);
    }
    
    return value;
  }
  
  public EntryCursor next()
  {
    position += 6;
    
    if(narrowEntry == null)
    {
      narrowEntry = new PageCursor3(buffer, position);
    }
    else
    {
      narrowEntry.offset = position;
    }
    
    return this;
  }
  
  public EntryCursor previous()
  {
    position -= 6;
    
    narrowEntry = new PageCursor3(buffer, position);
    
    if(narrowEntry == null)
    {
      narrowEntry = new PageCursor3(buffer, position);
    }
    else
    {
      narrowEntry.offset = position;
    }
    
    return this;
  }
  
  @Override
  public void advance(int offset)
  {
    // This moves position and points narrowEntry at the new entry, so getKey and getCount
    // read the entry at the new position.
    position += 6 * offset;
    narrowEntry.offset = position;
  }
  
  public EntryCursor copy2()
  {
    EntryCursor ret = new EntryCursor(this.buffer, position);
    ret.wideEntry = wideEntry;
    ret.useWide = this.useWide;
    
    return ret;
  }
  
  public EntryCursor copyAt(int offset)
  {
    EntryCursor ret = new EntryCursor(this.buffer, position + (6 * offset));
    ret.wideEntry = wideEntry;
    ret.useWide = this.useWide;
    
    return ret;
  }
  
  /**
   * Returns a plain CharCursor on the same buffer and position, with neither entry view attached.
   */
  public static CharCursor asBase(EntryCursor item)
  {
    return new CharCursor(item.buffer, item.position);
  }
}
