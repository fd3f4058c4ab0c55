package JalraTor;

/**
 * Row-based cursor over a schema node. Exposes a navigable view of
 * the node's children, the occurrence counting at the current row, and
 * the logic for matching segments against the rows.
 */
class RowCursor2 extends ElementBase {

  /** Parent of the current cursor. */
  private RowCursor2 parent;

  /** Schema node whose children the cursor walks. */
  private SchemaNode2 rows;

  /** Index of the current child row. */
  private int rowIndex;

  /** Occurrence count at the current row; reset when the cursor moves. */
  private int nestLevel;

  /**
   * Creates a root cursor with no parent.
   */
  public RowCursor2() {
    parent = null;
    rows = null;
    rowIndex = 0;
    nestLevel = 0;
  }

  /**
   * Creates a child cursor.
   *
   * @param parent   the parent cursor associated with the child
   * @param rows     the schema node whose children are walked
   * @param rowIndex the starting row index
   */
  public RowCursor2(RowCursor2 parent, SchemaNode2 rows, int rowIndex) {
    this.parent = parent;
    this.rows = rows;
    this.rowIndex = rowIndex;
    this.nestLevel = 0;
  }

  /**
   * Advance the row cursor one row and return whether it is still in range.
   */
  public boolean next() {
    ++rowIndex;
    nestLevel = 0;
    // The cursor may step past the last row; all the accessors guard the index and return a
    // default there.
    return rowIndex < rows.getChildCount();
  }

  /**
   * Return true when the current row is named the supplied value.
   */
  public boolean hasName(String name) {
    return getName().equals(name);
  }
  /**
   * Return true when the row is at a group (loop) start node.
   */
  public boolean isGroupStart() {
    // Type 2 marks a loop start and type 3 a loop end; these checks use the type of the node being
    // walked, not of the current row.
    return rows.getType() == 2;
 }
  /**
   * Return true when the row is at a group (loop) end node.
   */
  public boolean isGroupEnd() {
      return rows.getType() == 3;
 }
  /**
   * Return the name of the current row.
   */
  public String getName() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return rows.getChild(rowIndex).getTagName();
    else return "";
  }

  /**
   * Return the maximum occurrence for the current row.
   */
  public int getSize() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return rows.getChild(rowIndex).getMaxOccurs();
    else return 0;
  }

  /**
   * Return the nesting level for the current row.
   */
  public int getLevel() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return rows.getChild(rowIndex).getIndex();
    else return -1;
  }

  /**
   * Return the value for the current row (for composite elements, this is
   * their first subelement).
   */
  public String getValue() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return rows.getSegmentChild(rowIndex).getName();
    else return "";
  }

  /**
   * Return the raw value for the current row (for composite elements, this
   * is the overall composite element).
   */
  public String getRawValue() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return rows.getElementChild(rowIndex).getName();
    else return "";
  }

  /**
   * Return true when the current row is flagged as a block.
   */
  public boolean isFlagSet() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return rows.isLoopAt(rowIndex);
    else return false;
  }

  /**
   * Return whether the current row is enabled.
   */

  public boolean isEnabled() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return rows.isFieldAt(rowIndex);
    else return false;
  }

  /**
   * Return the current column for this cursor.
   */
  public Segment2 getColumn() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return rows.getItemChild(rowIndex);
    else
      return null;
  }

  /**
   * Increment the occurrence count of the cursor.
   */
  public void incrementDepth() {
    ++nestLevel;
  }

  /**
   * Return the occurrence count of the cursor.
   */
  public int getDepth() {
    return nestLevel;
  }

  /**
   * Report that an occurrence error has been found for the current row.
   */
  public void applyValue(ColumnCallback callback, int errorCode,
      String auxText, int code, int segOff) {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      rows.getChild(rowIndex).reportOccurrenceError(callback, nestLevel,
          errorCode, auxText, code, segOff);
  }

  /**
   * Report that a missing row has been found for the current row.
   */
  public void applyMatch(ColumnCallback callback, int errorCode, Segment segment) {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount()) {
      SchemaNode2 child = rows.getChild(rowIndex);
      // A missing-segment report is made only for a required row that has had no occurrences yet.
      if (!child.isOptional() && nestLevel <= 0)
        child.reportMissing(callback, errorCode, segment != null ? segment.getName() : null,
            segment != null ? segment.getStartOffset(0) : -1, segment != null ? segment.getEndOffset(0) : -1);
    }
  }

  /**
   * Return a child row cursor over the current row, or null when the
   * cursor is out of range.
   */
  public RowCursor2 descend() {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount())
      return new RowCursor2(this, rows.getChild(rowIndex), 0);
    else return null;
  }

  /**
   * Return the parent of this cursor.
   */
  public RowCursor2 getParent() {
    return parent;
  }

  /**
   * Returns true if there is another matching sibling segment.
   */
  public boolean nextSibling  () {
    // if we are at a loop end we cannot advance
	if (this.nestLevel >  0 && this.rows.getType () == 3) return false;
	this.nestLevel = 0;		
	if (rowIndex < 0 || rowIndex >= this.rows.getChildCount ()) return false;
	int matchIndex = this.rows.getChild (this.rowIndex).getIndex ();
	int i=this.rowIndex+1;
	SchemaNode2 choice;
	while (i < this.rows.getChildCount ()) {
		choice = this.rows.getChild (i);
	    if (choice.isMarked ()) { ++i; continue; }

		// A row without an index (-1) accepts the next unmarked row; otherwise the cursor skips
		// forward to the first unmarked row with a higher index.
		if (matchIndex == -1) {
	      this.rowIndex = i;
	      return true;
	    }

	    if (choice.getIndex () > matchIndex) {
	      this.rowIndex = i;
	      return true;
	    }

	    ++i;
	}

	return false;
  }

  /**
   * Advance the schema cursor to the next matching row.
   */
  public boolean seekMatch(Segment segment) {
    if (rowIndex >= 0 && rowIndex < rows.getChildCount()) {

      // If this is a loop end, then it can't have more children
      if ( nestLevel > 0 && ( rows.getType() == 3) ) return false;

      // if the current row name doesn't match, then no match
      if (!hasName(segment.getSegmentName()) ) return false;

      // a loop start at the first row or an enabled row can't match beyond its maximum occurrence
      if ( ( (rows.getType() == 2) && (rowIndex == 0) )
          || isEnabled() ) {
        if ( getSize() > 0 ) {
          if ( getDepth() >= getSize() ) {
            return false;
          }
        }
      }

      // If the index is known, then only types of that index can match
      if (getLevel() != -1) {
        // First, check if the same segment exists at the same level within the current loop
        int matchingIndex;

        matchingIndex = findMatch(this, getLevel(), segment);
        if (matchingIndex >= 0) {
          rowIndex = matchingIndex;
          return true;
        }

        // Second, we didn't get a match, now we have to check all parent loops,
        // to make sure the segment does not match a parent loop. If it does, then
        // there's no match. We start at the nearest parent and work our way up.
        RowCursor2 cursor = this.parent;
        // If any parent loop can match the segment, this cursor declines, so the segment closes
        // the inner loop and is matched further out.
        while (cursor != null) {
          matchingIndex = findMatch(cursor, getLevel(), segment);
          if (matchingIndex >= 0) {
            // A parent loop can contain this segment and it matched,
            // therefore we cannot advance to match this.
            return false;
          }

          cursor = cursor.parent;
        }

        // if we get to the top and nothing matched, then we've struck out.
        return hasName(segment.getSegmentName());
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Searches forward, then backward, among unmarked rows that share the current row's index, and
   * returns the first whose match score is 0. Marked rows are skipped. Going forward, the search
   * stops at the first row with a different index; going backward, that row ends the search with
   * no match.
   */
  private static int findMatch(RowCursor2 cursor, int srcLoopLevel, Segment segment) {
    RowCursor2 lc = cursor;
    int lcLoopLevel = -1;

    if ( lc.rowIndex >= 0 && lc.rowIndex < lc.rows.getChildCount() ) {

      if ( !lc.hasName(segment.getSegmentName()) ) return -1;

      // if the score is good then it's a match
      if ( lc.matchScore(lc.rowIndex, segment) == 0) return lc.rowIndex;

      // check rows after this one
      lcLoopLevel = lc.getLevel();
      for ( int i = lc.rowIndex + 1; i < lc.rows.getChildCount(); i++) {
        SchemaNode2 choice = lc.rows.getChild(i);

        if (choice.isMarked()) continue;

        if ( choice.getIndex() != lcLoopLevel ) break;

        if ( (choice.getTagName().equals(segment.getSegmentName())) && lc.matchScore(i, segment) == 0 )
          return i;
      }

      // check rows before this one
      for ( int i = lc.rowIndex - 1; i >= 0; i--) {
        SchemaNode2 choice = lc.rows.getChild(i);

        if (choice.isMarked()) continue;

        if ( choice.getIndex() != lcLoopLevel ) return -1;

        if ( (choice.getTagName().equals(segment.getSegmentName())) && lc.matchScore(i, segment) == 0 )
          return i;
      }

      return -1;
    } else {
      return -1;
    }
  }

  /**
   * The score is the count the segment's validation leaves in the row counter, and 0 means a full
   * match. Rows that are neither a segment nor a loop score 10000, so they never match.
   */
  private int matchScore(int rowidx, Segment segment) {
    SchemaNode2 lc = rows.getChild(rowidx);

    RowCounter2 counter = new RowCounter2();
    Segment2 cseg = null;

    if (lc.getType() == 2)
      cseg = ((LoopSegment)lc).getItemChild(0);
    else if ( lc.getType() == 1)
      cseg = (Segment2)lc;

    if (cseg != null) {
      // Let the segment validate its elements against the schema segment
      // and return the resulting count
      segment.validateElements(cseg, counter);
      return counter.getRowCount();
    }
    return 10000;
  }

}
