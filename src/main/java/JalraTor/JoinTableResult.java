/*
 * Runs one table of a multi-table query as a stage in a chain of cursors linked by setSuccessor:
 * each stage opens a source result of type T through the abstract hooks, reads its rows, and hands
 * them to the next stage's filterRows. A stage whose join type is not NONE pairs each incoming
 * left row with its own rows. It keeps pairs that pass the table's alias condition and remembers
 * unmatched rows for outer and anti joins, which readRows later pads with nulls. The NONE stage
 * drives the chain: it evaluates the query plan's select, group, order and window columns, gathers
 * rows in a row index when aggregates, conditional or sort columns are present, and counts rows
 * down against the paging range. initialize must run before any fetch; joinable stages then read
 * their rows in blocks sized by JoinPageSizer, and JoinTableStats records reads per table.
 */
package JalraTor;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IPageResult;
import cdata.sql.JoinType;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * T is the source result type that the abstract hooks open, read, rewind, page and release;
 * currentResult holds the one open at a time, and openPage replaces it after releasing the
 * previous one.
 */
public abstract class JoinTableResult<T> implements PageCursor, JoinCursor {
  /**
   * Number of rows read from the current result; each read passes ++sequence into the new
   * HashedNodeList, and advanceSource resets it to 0 when the source is rewound.
   */
  private int sequence = 0;
  /**
   * Position given to rows built in applyConditions when there is no row index; filterRows resets
   * it on a restarted fetch.
   */
  private int pageNumber = 0;
  private T currentResult = null;
  private JoinType joinType;
  private SqlTable table = null;
  /**
   * Select column that is an alias condition for this table, found by findOuterCondition; while
   * null, every pair in fetchRows matches.
   */
  private ExprNode outerCondition;
  /**
   * Outer and anti join tracking, keyed by each row's getLength(): the unmatched maps hold rows
   * still waiting for a partner, the matched sets hold keys that found one.
   * prepareOuterJoinTracking creates only the sides the join type uses; the rest stay null.
   */
  private Hashtable<Integer, ValueList> leftUnmatched;
  private HashSet<Integer> rightMatched;
  private Hashtable<Integer, ValueList> rightUnmatched;
  private HashSet<Integer> leftMatched;
  /**
   * Rows per page when the source has no paging; replaced by setPagingParams.
   */
  private int fetchSize = DEFAULT_FETCH_SIZE;
  /**
   * Buffer size from setPagingParams, asserted to be at least 10; isBufferFull compares the page
   * against it unless hasPaging is set.
   */
  private int limit;
  /**
   * Set by fetchPage before each filterRows call; true means the fetch starts again from the
   * beginning.
   */
  private boolean restart;
  private ColumnInfo[] inputColumns;
  private ColumnInfo[] ownColumns;
  private ColumnInfo[] columnInfoCache;
  private List<ExprNode> preConditions;
  private ExprNode postCondition;
  private List<ExprNode> postConditions = new ArrayList<ExprNode>();
  private ExprNode joinCondition;
  private List<ExprNode> joinConditions = new ArrayList<ExprNode>();
  private List<WindowAggregateColumn> groupConditions;
  private List<List<ExprNode>> groupItems = new ArrayList<List<ExprNode>>();
  /**
   * Number of select columns from the query plan, -1 until initialize. Entries of preConditions at
   * or above it are evaluated in applyConditions only to filter rows or pick index keys.
   */
  private int conditionCount = -1;
  /**
   * Number of columns contributed by earlier stages; a row with no left side gets this many
   * leading nulls.
   */
  private int columnOffset;
  /**
   * Number of this table's own columns; a row with no right side gets this many trailing nulls.
   */
  private int rightColumnCount;
  /**
   * Page being built; filterRows clears it on entry and fetchBatch replaces it with the rows it
   * accepted, so a returned list is reused by the next call.
   */
  private List<ValueList> rows = new ArrayList<ValueList>();
  /**
   * Created in prepareConditions when aggregate, conditional or sort columns or group columns call
   * for it; rows collect here and leave through emitRows or drainRowIndex.
   */
  private JoinRowIndex rowIndex;
  /**
   * Created only when the plan has order columns; applyOrderingConditions fills and empties it per
   * page.
   */
  private SimpleMap<Value, ValueList> orderedRows;
  private PageCursor nextStage;
  private boolean pagingAllowed;
  private boolean prefetch = false;
  /**
   * Block of this table's rows read by fetchNextBlock; while set, nextRow serves rows from it
   * instead of the source.
   */
  private JoinLimitBuffer limitBuffer;
  private ResultCache resultCache;
  /**
   * True when some aggregate select column needs a final transform, which sends emitRows down its
   * evaluating branch.
   */
  private boolean finalTransformNeeded = false;
  /**
   * Set in filterRows when the limit or a full buffer stopped reading; it suppresses prefetch on
   * the next call and decides the restore flag passed to emitRows.
   */
  private boolean exhausted = false;
  /**
   * When true, isBufferFull never reports full, so a page keeps reading to the end of the source.
   */
  private boolean hasPaging;
  /**
   * True right after openPage opened a result outside single-page mode, so the next advanceSource
   * rewinds instead of reopening; nextRow clears it.
   */
  private boolean pageExhausted;
  /**
   * Makes emitRows produce one row from an empty source, as when aggregates are selected without a
   * conditional column.
   */
  private boolean needsEmptyRow = false;
  /**
   * Rows still allowed on the current fetch; Integer.MAX_VALUE means unlimited, and 0 stops every
   * loop through isLimitReached.
   */
  private int remainingRows = Integer.MAX_VALUE;
  /**
   * Paging range from setPagingParams; -1 means unset.
   */
  private int pagingOffset = -1;
  private int pagingLimit = -1;
  private ColumnBinding binding;
  private CancellationFlag cancellationFlag;
  private ResultHandler queryPlan;
  private JoinTableStats tableStats;
  /**
   * Cursor state that can supply rows before the source, decide when the right-side scan stops and
   * report end of data; initialize may replace it with the table's own state when column bindings
   * exist.
   */
  private CursorState filter;
  private JoinPageSizer pageSizer;
  private List<ChannelAccess> dependencies = new ArrayList<ChannelAccess>();

  static private final int DEFAULT_FETCH_SIZE = 100;

  /**
   * joinType and filter are assigned before isJoinable runs, since that check reads both. A
   * JoinPageSizer exists only for stages joinable at construction, and a ResultCache only when
   * enableCache is set, which makes fetchPage go through fetchBatch.
   */
  protected JoinTableResult(SqlTable table, JoinType joinType, CancellationFlag cancellationFlag, boolean enableCache, ExecutionContext executionContext) {
    this.table = table;
    filter = new NestedLoopJoinCursorState();
    this.hasPaging = false;
    this.joinType = joinType;
    if (isJoinable()) {
      pageSizer = new JoinPageSizer();
    }
    tableStats = new JoinTableStats(table);
    this.cancellationFlag = cancellationFlag;
    if (enableCache) {
      this.resultCache = new ResultCache(executionContext);
    }
  }

  protected boolean isLimitReached() {
    return remainingRows == 0;
  }

  /**
   * Counts one emitted row against remainingRows unless a structure named by the flags will count
   * it later: the result cache for paging, the row index, the ordered map, or the window group
   * columns. applyConditions passes all four true, so with a row index present its rows are
   * counted only when emitRows emits them. The count stops at 0.
   */
  private void decrementRemaining(boolean hasIndex, boolean hasOrdering, boolean hasPaging, boolean hasGrouping) {
    if (hasPaging && resultCache != null) {
      return;
    }
    if (hasIndex && rowIndex != null) {
      return;
    }
    if (hasOrdering && orderedRows != null) {
      return;
    }
    if (hasGrouping && groupConditions != null) {
      return;
    }
    if (remainingRows > 0) {
      remainingRows--;
    }
  }

  /**
   * Hands the whole row index back as the page as soon as it holds exactly pagingOffset rows,
   * numbering entries from 1 in the index's order, then empties it and sets remainingRows to 0 so
   * the fetch ends. With pagingOffset 3, the third indexed row triggers it and the page holds rows
   * 1 to 3. Returns null when paging from the index is not allowed or the count differs.
   */
  private List<ValueList> drainRowIndex() {
    if (!pagingAllowed) {
      return null;
    }
    if (rowIndex.getRows().size() != pagingOffset) {
      return null;
    }
    List<ValueList> result = new ArrayList<ValueList>();
    int ordinal = 0;
    for (IndexedRow entry : rowIndex.values()) {
      ordinal++;
      entry.setPosition(ordinal);
      result.add(entry);
    }
    rowIndex.clear();
    remainingRows = 0;
    return result;
  }

  private boolean isBufferFull() {
    return getRows().size() >= (hasPaging ? Integer.MAX_VALUE : limit);
  }

  /**
   * For NONE, returns the next source row alone, or null at the end. For a join, scans the right
   * rows for the given left row, keeps each combined row that passes outerCondition and records
   * the match, while a failing right row is recorded as unmatched; filter.moveTo may end the scan
   * early and is called once more with null to close it. A left row with no match is recorded as
   * unmatched, and LEFT_ANTI returns nothing here, its rows coming out later through readRows.
   */
  private List<ValueList> fetchRows(ValueList leftRow) throws Exception {
    Assertions.assertTrue(joinType == JoinType.NONE || leftRow != null);
    ValueList rightRow = nextRow();
    if (joinType == JoinType.NONE) {
      if (rightRow == null) {
        return null;
      }
      List<ValueList> result = new ArrayList<ValueList>();
      result.add(rightRow);
      return result;
    }
    List<ValueList> result = new ArrayList<ValueList>();
    int matchCounter = 0;
    while (rightRow != null) {
      cancellationFlag.throwIfCancelled();
      ValueList row = combineRows(leftRow, rightRow);
      boolean matches = outerCondition == null || outerCondition.evaluate(row).equals(TriState.TRUE);
      if (matches) {
        result.add(row);
        trackMatch(leftRow, rightRow);
      } else {
        recordRight(rightRow);
      }
      // The last argument is true only for the first right row of this left row.
      if (filter.moveTo(rightRow, matches, matchCounter == 0)) {
        break;
      }
      rightRow = nextRow();
      matchCounter++;
    }
    filter.moveTo(null, false, false);
    if (result.size() == 0) {
      recordLeft(leftRow);
    }
    if (joinType == JoinType.LEFT_ANTI) {
      result.clear();
    }
    return result;
  }

  /**
   * With a left row of 3 items, rightColumnCount 2 and no right row, the result has 5 items, the
   * last two null; with no left row and columnOffset 3, three null items are inserted before the
   * right row's items.
   */
  private ValueList combineRows(ValueList leftRow, ValueList rightRow) throws Exception {
    ValueList row;
    if (rightRow == null) {
      row = leftRow.copy();
      for (int i = 0; i < rightColumnCount; i++) {
        row.addItem(OptionValue.NULL_VALUE);
      }
    } else if (leftRow == null) {
      row = rightRow.copy();
      for (int i = 0; i < columnOffset; i++) {
        row.insertItem(OptionValue.NULL_VALUE);
      }
    } else {
      row = leftRow.copy();
      row.appendAll(rightRow);
    }
    return row;
  }

  /**
   * Prepares the source to be read again for a new left row. With a limit buffer the left row is
   * pushed into it; otherwise, if moveToFirstPageIfNeeded says the result cannot simply be
   * rewound, the next stage first receives its filter through closeNestedSource and the result is
   * reopened for leftRow. Then it is rewound and sequence restarts, so row numbers begin at 1
   * again.
   */
  private void advanceSource(ValueList leftRow) throws Exception {
    try {
      boolean forward = limitBuffer != null;
      tableStats.recordMove(forward);
      if (forward) {
        limitBuffer.push(leftRow);
      } else {
        if (moveToFirstPageIfNeeded()) {
          closeNestedSource();
          openPage(false, leftRow);
        }
        rewindResult(currentResult);
        sequence = 0;
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Reads from the limit buffer when one is set; otherwise a row held by the cursor state comes
   * first, and only then the source. Every direct read is counted in tableStats, and a null row
   * there fixes the elapsed time.
   */
  private ValueList nextRow() throws Exception {
    try {
      if (limitBuffer != null) {
        return limitBuffer.next();
      }
      pageExhausted = false;
      ValueList row = filter.getCursor();
      if (row == null) {
        row = readRow(currentResult, new HashedNodeList(++sequence));
      }
      tableStats.recordRow(row);
      return row;
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Paging calls on the source are made only after this check; any other result is read as one
   * unpaged stream.
   */
  private boolean isPagingSupported() {
    return currentResult instanceof IPageResult && ((IPageResult) currentResult).IsPagingSupport();
  }

  /**
   * Returns true when the result must be reopened: never right after openPage or when hasMoreData
   * is false, always when the result has no paging, and for a paged result only when moving back
   * to its first page fails.
   */
  private boolean moveToFirstPageIfNeeded() throws Exception {
    if (pageExhausted) {
      return false;
    }
    if (!hasMoreData()) {
      return false;
    }
    if (!isPagingSupported()) {
      return true;
    }
    return !((IPageResult) currentResult).moveToFirstPage();
  }

  /**
   * Rows the paged source caches ahead, at least 1; an unpaged source or a non-positive answer
   * gives 1.
   */
  private int getPageCacheSize() throws Exception {
    if (isPagingSupported()) {
      int cacheSize = ((IPageResult) currentResult).getCacheSize();
      if (cacheSize > 0) {
        return cacheSize;
      }
    }
    return 1;
  }

  private void setCacheSize(int rowsAhead) throws Exception {
    if (isPagingSupported()) {
      ((IPageResult) currentResult).setCacheSize(rowsAhead);
    }
  }

  /**
   * -1 when the result has no paging; otherwise the subclass reports the current page's row count.
   */
  private int getPageRowCount() throws Exception {
    try {
      if (!isPagingSupported()) {
        return -1;
      }
      return fetchPageRowCount(currentResult);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Same as getPageRowCount, but for the page after the current one.
   */
  private int getNextPageRowCount() throws Exception {
    try {
      if (!isPagingSupported()) {
        return -1;
      }
      return fetchNextPageRowCount(currentResult);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * With paginated set, the source is first rewound or reopened for leftRow. Rows found go through
   * the next stage when there is one, so the list returned holds fully joined rows; a null or
   * empty result is returned as it is, null meaning the NONE source is at its end.
   */
  private List<ValueList> readPage(ValueList leftRow, boolean paginated) throws Exception {
    if (paginated) {
      advanceSource(leftRow);
    }
    List<ValueList> rows = fetchRows(leftRow);
    if (rows == null || rows.size() == 0) {
      return rows;
    }
    List<ValueList> result = new ArrayList<ValueList>();
    result.addAll(nextStage == null ? rows : nextStage.filterRows(rows));
    return result;
  }

  /**
   * Filters and shapes a batch of combined rows for the NONE stage. Expressions past the select
   * columns are evaluated from the last one down: alias conditions are skipped, conditional or
   * sort expressions yield the NodeSelector that keys the row index, and the rest must be TRUE. A
   * passing row becomes one or more containers filled by evaluateRow; without a row index each
   * container joins the returned list, with one it is stored in the index for emitRows. Stops at
   * the row limit, and may return the drained index instead.
   */
  private List<ValueList> applyConditions(List<ValueList> input, boolean isEmptyInput) throws Exception {
    if (preConditions.size() == 0) {
      return input;
    }
    List<ValueList> result = new ArrayList<ValueList>();
    for (ValueList row : input) {
      if (isLimitReached()) {
        break;
      }
      // When several key expressions exist, the one at the lowest position wins, since the loop
      // walks downward.
      NodeSelector indexSelector = null;
      boolean match = true;
      // isEmptyInput forces a match, so rows built in emitRows for empty input are never dropped by a
      // filter.
      for (int colIndex = preConditions.size() - 1; colIndex >= conditionCount && match; colIndex--) {
        ExprNode condition = preConditions.get(colIndex);
        if (!(condition.isAliasCondition())) {
          Value evalResult = condition.evaluate(row);
          if (condition.isConditional() || condition.isSortKey()) {
            indexSelector = (NodeSelector) evalResult;
            condition.bindRowIndex(rowIndex);
          } else {
            Assertions.assertTrue(TriState.class.isAssignableFrom(evalResult.getClass()));
            match = isEmptyInput || evalResult.equals(TriState.TRUE);
          }
        }
      }
      if (!match) {
        continue;
      }
      // Each pass builds one output container for this input row; the loop repeats only while
      // evaluateRow returns TRUE, and ends on FALSE, on UNKNOWN, or when no index key is selected.
      while (true) {
        HashedNodeList current = null;
        List<Object[]> nodes = null;
        boolean isSingleRow = false;
        // With a row index, a null selector stores one record under the null key; otherwise each
        // key the selector yields gets its own record, and the last becomes current.
        if (rowIndex != null) {
          if (indexSelector == null) {
            FlagRecord rec = new FlagRecord(row.getLength(), true, indexSelector);
            rowIndex.put(indexSelector, rec);
            current = rec;
          } else {
            for (NodeSelector sel = indexSelector.select(true); sel != null; sel = indexSelector.select(false)) {
              if (nodes == null) {
                nodes = new ArrayList<Object[]>();
              }
              FlagRecord rec = new FlagRecord(row.getLength(), true, sel);
              rowIndex.put(sel, rec);
              nodes.add(new Object[]{sel, rec});
              current = rec;
            }
          }
          // No key was selected, so the row is dropped.
          if (current == null) {
            break;
          }
        } else {
          // Without an index the row is numbered here; a FlagRecord is used instead of a plain
          // list when window group columns exist.
          HashedNodeList newContainer = groupConditions == null ? new HashedNodeList(row.getLength()) : new FlagRecord(row.getLength(), true, null);
          newContainer.setPosition(++pageNumber);
          isSingleRow = true;
          current = newContainer;
        }
        TriState evalResult;
        boolean stopLoop = false;
        // With several keys every record is filled; the loop stops only if all of them came back
        // UNKNOWN, and FALSE is then forced so the later check ends it after one pass.
        if (indexSelector != null && nodes != null) {
          evalResult = TriState.FALSE;
          stopLoop = true;
          for (Iterator<Object[]> iterator = nodes.iterator(); iterator.hasNext(); ) {
            Object[] pair = iterator.next();
            indexSelector = (NodeSelector) pair[0];
            TriState pairResult = evaluateRow(row, (IndexedRow) pair[1], indexSelector, isEmptyInput);
            stopLoop = stopLoop && pairResult == TriState.UNKNOWN;
          }
        } else {
          // UNKNOWN drops the container and stops the loop; otherwise a container not held by the
          // index is kept.
          TriState conditionResult = evaluateRow(row, current, indexSelector, isEmptyInput);
          if (conditionResult == TriState.UNKNOWN) {
            stopLoop = true;
          } else if (isSingleRow) {
            result.add(current);
          }
          evalResult = conditionResult;
        }
        if (stopLoop) {
          break;
        }
        // Counts the row only when nothing defers the count, then checks whether the index now
        // holds a full page.
        decrementRemaining(true, true, true, true);
        List<ValueList> pageRows = drainRowIndex();
        if (pageRows != null) {
          return pageRows;
        }
        if (evalResult != TriState.TRUE) {
          break;
        }
      }
    }
    return result;
  }

  /**
   * Appends values to sourceRow in a fixed order: select columns, the order columns after the
   * first, the group columns after the first, then each window group's items. This order matches
   * the indexes set in prepareConditions: with 3 select columns and 2 extra order columns, the
   * order values sit at 3 and 4 and the first group value at 5. The result comes from the select
   * columns alone, and UNKNOWN skips the rest.
   */
  private TriState evaluateRow(ValueList leftRow, ValueList sourceRow, NodeSelector indexSelector, boolean isEmptyInput) throws Exception {
    TriState result = evaluateConditions(leftRow, sourceRow, preConditions, conditionCount, 0, rowIndex, indexSelector, isEmptyInput);
    if (result == TriState.UNKNOWN) {
      return result;
    }
    evaluateConditions(leftRow, sourceRow, joinConditions, joinConditions.size(), conditionCount, rowIndex, indexSelector, isEmptyInput);
    evaluateConditions(leftRow, sourceRow, postConditions, postConditions.size(), conditionCount + joinConditions.size(), rowIndex, indexSelector, isEmptyInput);
    int index = conditionCount + joinConditions.size() + postConditions.size();
    Iterator<List<ExprNode>> iterator = groupItems.iterator();
    while (iterator.hasNext()) {
      List<ExprNode> itemList = iterator.next();
      evaluateConditions(leftRow, sourceRow, itemList, itemList.size(), index, rowIndex, indexSelector, isEmptyInput);
      index += itemList.size();
    }
    return result;
  }

  /**
   * Appends one value per condition to sourceRow, with startIndex shifting each condition's column
   * position. The result is FALSE unless a CompositeListener condition is present; the last such
   * condition gives UNKNOWN when its value is a CompositeHandler and TRUE otherwise.
   */
  private TriState evaluateConditions(ValueList leftRow, ValueList sourceRow, List<ExprNode> conditions, int conditionCount, int startIndex, JoinRowIndex rowIndex, NodeSelector indexSelector, boolean isEmptyInput) throws Exception {
    TriState result = TriState.FALSE;
    for (int index = 0; index < conditionCount; index++) {
      ExprNode condition = conditions.get(index);
      // Aggregates are bound to the index rows under indexSelector, so a row index must exist
      // whenever an aggregate is present, which prepareConditions ensures.
      if (condition.isAggregate()) {
        ((AggregateRef) condition).bindRow(rowIndex.rowsFor(indexSelector), index + startIndex, isEmptyInput);
      }
      Value conditionValue;
      if (condition instanceof WindowAggregateColumn) {
        conditionValue = ((WindowAggregateColumn) condition).evaluateGroup(leftRow, sourceRow, index + startIndex);
      } else {
        conditionValue = condition.evaluate(leftRow);
      }
      if (condition instanceof CompositeListener) {
        if (conditionValue instanceof CompositeHandler) {
          result = TriState.UNKNOWN;
        } else {
          result = TriState.TRUE;
        }
      }
      sourceRow.addItem(conditionValue);
    }
    return result;
  }

  /**
   * Only this stage keeps the paging range; the next stage gets -1 for both but the same buffer
   * and fetch sizes. Call before initialize, which passes the range to the query plan and uses
   * pagingOffset to decide paging from the index.
   */
  @Override
  public void setPagingParams(int offset, int limit, int bufferSize, int fetchSize) {
    pagingOffset = offset;
    pagingLimit = limit;
    this.limit = bufferSize;
    this.fetchSize = fetchSize;
    Assertions.assertTrue(this.limit >= 10);
    if (nextStage != null) {
      nextStage.setPagingParams(-1, -1, bufferSize, fetchSize);
    }
  }

  /**
   * A join stage pairs each left row through readPage, paginated when the cursor state reports end
   * of data. The NONE stage reads its source in pages through applyConditions until the limit or a
   * full buffer stops it; with prefetch, each time the next stage loads its next block, this
   * source is read again from its start. When reading ends, an empty page first takes the chain's
   * outer-join leftovers, then emitRows, the window group columns and the ordering produce the
   * final page.
   */
  @Override
  public List<ValueList> filterRows(List<ValueList> leftRows) throws Exception {
    List<ValueList> rightRows;
    boolean isBlockFetch;
    getRows().clear();
    if (restart) {
      pageNumber = 0;
    }
    if (isLimitReached()) {
      return getRows();
    }
    if (joinType == JoinType.NONE) {
      // A restarted fetch rewinds the source on its first read; with prefetch, the next stage's
      // block load decides that instead.
      isBlockFetch = restart;
      if (prefetch && !exhausted) {
        isBlockFetch = advancePage(restart);
      }
      outer:
      while (true) {
        exhausted = false;
        while (true) {
          rightRows = readPage(null, isBlockFetch);
          while (rightRows != null) {
            cancellationFlag.throwIfCancelled();
            getRows().addAll(applyConditions(rightRows, false));
            if (isLimitReached() || !isJoinable() && isBufferFull()) {
              exhausted = true;
              break;
            }
            rightRows = readPage(null, false);
          }
          isBlockFetch = !exhausted;
          if (!prefetch || isBufferFull() || isLimitReached() || !advancePage(false)) {
            if (getRows().size() == 0) {
              List<ValueList> tailRows = readRows();
              getRows().addAll(applyConditions(tailRows, false));
            }
            // emitRows returns false only when reading stopped early and nothing was emitted; the
            // outer loop then reads on without rewinding.
            if (emitRows(!exhausted)) {
              emitUnmatchedRows();
              applyOrderingConditions();
              break outer;
            }
            break;
          }
        }
      }
    } else {
      for (ValueList row : leftRows) {
        getRows().addAll(readPage(row, filter.isEndOfData()));
      }
    }
    return getRows();
  }

  /**
   * Used instead of filterRows when a result cache exists. Keeps only the rows
   * resultCache.addRecord accepts, counting each against the limit, and fetches again when a
   * non-empty batch yields none. Returns null at once when the limit is already reached, and a
   * null or empty batch as it is.
   */
  public List<ValueList> fetchBatch(List<ValueList> sourceRows) throws Exception {
    List<ValueList> result = null;
    if (isLimitReached()) {
      return result;
    }
    while (true) {
      List<ValueList> batch = filterRows(sourceRows);
      if (batch == null || batch.size() == 0) {
        return batch;
      }
      result = new ArrayList<ValueList>();
      try {
        for (ValueList row : batch) {
          if (resultCache.addRecord(row)) {
            result.add(row);
            decrementRemaining(false, false, false, false);
            if (isLimitReached()) {
              return result;
            }
          }
        }
      }
      finally {
        // The accepted rows become the page, even when the loop returns early.
        rows = result;
      }
      if (result.size() == 0) {
        continue;
      }
      return result;
    }
  }

  /**
   * Collects the rows that outer joins add at the end: unmatched left rows padded with trailing
   * nulls, then unmatched right rows padded with leading nulls. They are joined through the next
   * stage, block by block when this stage is joinable and the next stage can load a block, and the
   * next stage's own leftovers follow.
   */
  @Override
  public List<ValueList> readRows() throws Exception {
    List<ValueList> result = new ArrayList<ValueList>();
    result.addAll(collectLeftUnmatched());
    result.addAll(collectRightUnmatched());
    if (nextStage != null) {
      List<ValueList> nextRows = new ArrayList<ValueList>();
      if (result.size() > 0) {
        boolean isBlockFetch = isJoinable() && nextStage.advancePage(true);
        do {
          nextRows.addAll(nextStage.filterRows(result));
        }
        while (isBlockFetch && nextStage.advancePage(false));
      }
      nextRows.addAll(nextStage.readRows());
      result = nextRows;
    }
    return result;
  }

  /**
   * Extends a row with one null per own column and passes it on, so each stage of the chain adds
   * its nulls; emitRows uses this to build a row for an empty source.
   */
  @Override
  public ValueList transformRow(ValueList sourceRow) throws Exception {
    for (int index = 0; index < rightColumnCount; index++) {
      sourceRow.addItem(new DoubleValue(null));
    }
    return nextStage == null ? sourceRow : nextStage.transformRow(sourceRow);
  }

  /**
   * Sorts the select columns into aggregate, conditional, deferred, sort and grouped kinds and
   * binds them to the filter, then gives extra order columns, extra group columns and window items
   * consecutive indexes after the select columns, matching evaluateRow. A row index is built when
   * any aggregate, conditional or sort column exists or group columns come without aggregates or
   * conditionals. ORDER BY with a deferred conditional column throws.
   */
  private void prepareConditions() throws Exception {
    int aggregateCount = 0;
    int conditionalCount = 0;
    int volatileCount = 0;
    int sortCount = 0;
    int groupedCount = 0;
    ExprNode firstConditional = null;
    for (ExprNode condition : preConditions) {
      condition.bindContext(queryPlan.getFilter());
      if (condition.isAggregate()) {
        aggregateCount++;
        finalTransformNeeded = finalTransformNeeded || ((AggregateRef) condition).needsFinalTransform();
      }
      if (condition.isConditional()) {
        conditionalCount++;
        if (condition.isDeferred()) {
          volatileCount++;
        } else {
          firstConditional = condition;
        }
      }
      if (condition.isSortKey()) {
        sortCount++;
      }
      if (condition.isGrouped()) {
        groupedCount++;
      }
    }
    int startIndex = conditionCount;
    if (joinCondition != null) {
      orderedRows = new OrderedRowMap<Value, ValueList>(queryPlan.getFilter());
      for (ExprNode condition : joinConditions) {
        condition.setIndex(startIndex++);
      }
      joinCondition.bindContext(queryPlan.getFilter());
    }
    if (postCondition != null) {
      for (ExprNode condition : postConditions) {
        condition.setIndex(startIndex++);
        if (condition.isAggregate()) {
          aggregateCount++;
        }
      }
      postCondition.bindContext(queryPlan.getFilter());
    }
    if (groupConditions != null) {
      for (int groupIndex = 0; groupIndex < groupConditions.size(); groupIndex++) {
        WindowAggregateColumn groupCondition = groupConditions.get(groupIndex);
        List<ExprNode> items = groupItems.get(groupIndex);
        groupCondition.setStartIndex(startIndex);
        for (ExprNode condition : items) {
          condition.setIndex(startIndex++);
        }
        groupedCount++;
      }
    }
    // Group columns without aggregates or conditionals still get the index and one row from an
    // empty source.
    boolean pendingVolatile = aggregateCount == 0 && conditionalCount == 0 && postCondition != null;
    if (aggregateCount > 0 || conditionalCount > 0 || sortCount > 0 || pendingVolatile) {
      // Pages come straight out of the index only for a plain conditional key that passes
      // canUseIndex, with no aggregates, sorting, ordering, grouping or group filter, and only
      // when a paging offset is set.
      boolean canPageIndex = pagingOffset >= 0 && conditionalCount > 0 && aggregateCount == 0 && sortCount == 0 && joinCondition == null && groupedCount == 0 && canUseIndex(firstConditional) && postCondition == null;
      if (canPageIndex) {
        pagingAllowed = nextStage == null || nextStage.isEndOfData();
      }
      hasPaging = volatileCount == 0;
      if (!hasPaging && sortCount > 0) {
        throw new Exception("ORDER BY cannot be used in this expression.");
      }
      rowIndex = new KeyedRowIndex(queryPlan.getFilter());
    }
    // Window group columns also count here, so their page reads to the end of the source.
    if (groupedCount > 0) {
      hasPaging = true;
    }
    // A select list with one aggregate and no conditional column sets this, so an empty table
    // still yields one aggregate row.
    needsEmptyRow = aggregateCount > 0 && conditionalCount == 0 || pendingVolatile;
  }

  /**
   * RIGHT and FULL track right rows, LEFT, FULL and LEFT_ANTI track left rows; INNER and NONE
   * track none, which the null checks in the tracking methods rely on.
   */
  private void prepareOuterJoinTracking() {
    if (joinType == JoinType.RIGHT || joinType == JoinType.FULL) {
      rightMatched = new HashSet<Integer>();
      rightUnmatched = new Hashtable<Integer, ValueList>();
    }
    if (joinType == JoinType.LEFT || joinType == JoinType.FULL || joinType == JoinType.LEFT_ANTI) {
      leftMatched = new HashSet<Integer>();
      leftUnmatched = new Hashtable<Integer, ValueList>();
    }
  }

  /**
   * Numbers and counts the row; clearFlag false is used for the final ordered output, which is
   * counted even though an ordered map exists.
   */
  private void emitRow(ValueList row, int rowNumber, boolean clearFlag) {
    row.setPosition(rowNumber);
    getRows().add(row);
    decrementRemaining(false, clearFlag, true, clearFlag);
  }

  /**
   * Emits the indexed rows not emitted before, numbered from 1, and commits them to the index so
   * that a later call skips them; with restore, the source is read to its end and the call ends
   * the page even when nothing is left; aggregates are evaluated before the group condition
   * filters each row.
   */
  private boolean emitRows(boolean restore) throws Exception {
    // needsEmptyRow implies a row index exists, so an empty index gets one null row from
    // transformRow, stored in the index by applyConditions with isEmptyInput set. The flag is then
    // cleared, so this happens only on the first call after initialize.
    if (rowIndex == null || rowIndex.isEmpty()) {
      if (!needsEmptyRow) {
        return true;
      }
      ValueList row = transformRow(new HashedNodeList(0));
      List<ValueList> input = new ArrayList<ValueList>();
      input.add(row);
      applyConditions(input, true);
    }
    needsEmptyRow = false;
    getRows().clear();
    ArrayList list = new ArrayList();
    boolean hasIndex;
    int position = 0;
    try {
      // Evaluating branch, taken when a final transform, a group filter or an ordering applies;
      // otherwise every unflagged entry is emitted as it is.
      if (finalTransformNeeded || postCondition != null || joinCondition != null) {
        Iterator iterator = rowIndex.values().iterator();
        while (iterator.hasNext()) {
          IndexedRow entry = (IndexedRow) iterator.next();
          // Entries committed by an earlier call are skipped; the finally block commits what this
          // call gathered, also on an early return at the limit.
          if (entry.isFlagged()) continue;
          if (isLimitReached()) {
            return true;
          }
          list.add(entry.getRecord());
          for (int index = 0; index < conditionCount; index++) {
            ExprNode condition = preConditions.get(index);
            if (!condition.isAggregate()) {
              continue;
            }
            condition.evaluateItem(entry);
          }
          if (postCondition == null) {
            emitRow(entry, ++position, true);
            continue;
          }
          if (!postCondition.evaluateItem(entry).equals(TriState.TRUE)) continue;
          emitRow(entry, ++position, true);
        }
        hasIndex = restore || getRows().size() > 0;
      } else {
        Iterator iterator = rowIndex.values().iterator();
        while (iterator.hasNext()) {
          IndexedRow entry = (IndexedRow) iterator.next();
          if (entry.isFlagged()) continue;
          if (isLimitReached()) {
            return true;
          }
          list.add(entry.getRecord());
          emitRow(entry, ++position, true);
        }
        hasIndex = restore || getRows().size() > 0;
      }
    }
    finally {
      rowIndex.commit(list);
    }
    return hasIndex;
  }

  /**
   * Passes the page through each window group column in turn: the first receives the page rows,
   * each later one what the previous finish returned, every row given with the size of its list.
   * When the final list is a new one, it replaces the page and its rows are counted against the
   * limit.
   */
  private void emitUnmatchedRows() throws Exception {
    if (groupConditions == null) {
      return;
    }
    Object current = null;
    Iterator<WindowAggregateColumn> iterator = groupConditions.iterator();
    while (iterator.hasNext()) {
      WindowAggregateColumn groupCondition = iterator.next();
      if (current == null) {
        current = getRows();
      }
      for (ValueList row : (List<ValueList>) current) {
        groupCondition.addRow(row, ((List) current).size());
      }
      current = groupCondition.finish(queryPlan.getFilter());
    }
    if (current == null || getRows() == current) {
      return;
    }
    getRows().clear();
    for (ValueList row : (List<ValueList>) current) {
      if (isLimitReached()) {
        return;
      }
      getRows().add(row);
      decrementRemaining(false, true, true, false);
    }
  }

  /**
   * Orders the page by the first order column: each row's key is evaluated, then the row loses its
   * last joinConditions.size() items, so with two extra order columns a 6-item row keeps 4. Rows
   * come back in the ordered map's iteration order, renumbered from 1 and counted until the limit.
   * The map is cleared in finally, so each page starts with an empty one.
   */
  private void applyOrderingConditions() throws Exception {
    if (joinCondition == null) {
      return;
    }
    try {
      for (ValueList row : getRows()) {
        Value sortKey = joinCondition.evaluateItem(row);
        int remaining = joinConditions.size();
        int index = row.size() - 1;
        while (index >= 0 && remaining > 0) {
          row.remove(index);
          index--;
          remaining--;
        }
        orderedRows.put(sortKey, row);
      }
      getRows().clear();
      int rowNumber = 0;
      Iterator<ValueList> iterator = orderedRows.values().iterator();
      while (iterator.hasNext()) {
        ValueList row = iterator.next();
        if (isLimitReached()) {
          return;
        }
        rowNumber++;
        emitRow(row, rowNumber, false);
      }
      return;
    }
    finally {
      orderedRows.clear();
    }
  }

  /**
   * Moves a row's key from unmatched to matched on each tracked side, so a row recorded unmatched
   * for an earlier left row is withdrawn once any pair with it passes.
   */
  private void trackMatch(ValueList leftRow, ValueList rightRow) {
    int key;
    if (rightMatched != null) {
      key = rightRow.getLength();
      if (!rightMatched.contains(key)) {
        rightMatched.add(key);
      }
      if (rightUnmatched.containsKey(key)) {
        rightUnmatched.remove(key);
      }
    }
    if (leftMatched != null) {
      key = leftRow.getLength();
      if (!leftMatched.contains(key)) {
        leftMatched.add(key);
      }
      if (leftUnmatched.containsKey(key)) {
        leftUnmatched.remove(key);
      }
    }
  }

  /**
   * Keeps an unmatched left row only when its key has not matched before; a later match removes it
   * again through trackMatch.
   */
  private void recordLeft(ValueList row) {
    if (leftUnmatched == null) {
      return;
    }
    int key = row.getLength();
    if (leftMatched.contains(key)) {
      return;
    }
    leftUnmatched.put(key, row);
  }

  /**
   * Same rule for right rows; fetchNextBlock also stores every buffered right row here first.
   */
  private void recordRight(ValueList row) {
    if (rightUnmatched == null) {
      return;
    }
    int key = row.getLength();
    if (rightMatched.contains(key)) {
      return;
    }
    rightUnmatched.put(key, row);
  }

  /**
   * Keys matched after their row was stored are skipped again here. Rows get columnOffset leading
   * nulls, and both right structures are cleared, so later calls return an empty list.
   */
  private List<ValueList> collectRightUnmatched() throws Exception {
    List<ValueList> result = new ArrayList<ValueList>();
    if (rightMatched == null || rightUnmatched.size() == 0) {
      return result;
    }
    Iterator<ValueList> iterator = rightUnmatched.values().iterator();
    while (iterator.hasNext()) {
      ValueList row = iterator.next();
      if (rightMatched.contains(row.getLength())) continue;
      result.add(combineRows(null, row));
    }
    rightMatched = null;
    rightUnmatched = null;
    return result;
  }

  /**
   * trackMatch already removed matched keys, so every stored row is emitted with trailing nulls;
   * clearing both structures makes later calls return an empty list.
   */
  private List<ValueList> collectLeftUnmatched() throws Exception {
    List<ValueList> result = new ArrayList<ValueList>();
    if (leftUnmatched == null) {
      return result;
    }
    Iterator<ValueList> iterator = leftUnmatched.values().iterator();
    while (iterator.hasNext()) {
      ValueList row = iterator.next();
      result.add(combineRows(row, null));
    }
    leftUnmatched = null;
    leftMatched = null;
    return result;
  }

  @Override
  public List<ValueList> getRows() {
    return rows;
  }

  @Override
  public JoinCursor getPageState() {
    return this;
  }

  /**
   * Reports the size of the page built so far, not a page number.
   */
  @Override
  public int getCurrentPage() {
    return getRows().size();
  }

  /**
   * The query plan and its range are set before openPage reads through them, own columns are
   * resolved from the opened result, and the next stage is initialized before prepareConditions
   * asks it about end of data. The next stage gets the earlier columns followed by this table's,
   * with its offset moved past them: columnOffset 2 with 3 own columns gives 5. The NONE stage
   * then splits the plan's column lists; join stages set up outer-join tracking and their cursor
   * state.
   */
  @Override
  public void initialize(ResultHandler queryPlan, int columnOffset, ColumnInfo[] parentColumns) throws Exception {
    Assertions.assertTrue(columnOffset >= 0);
    this.queryPlan = queryPlan;
    this.queryPlan.setRange(pagingOffset, pagingLimit);
    this.columnOffset = columnOffset;
    this.inputColumns = parentColumns;
    openPage(true, null);
    Assertions.assertTrue(currentResult != null);
    this.ownColumns = resolveColumns();
    rightColumnCount = ownColumns.length;
    bindColumns();
    if (nextStage != null) {
      int parentLen = inputColumns == null ? 0 : inputColumns.length;
      int ownLen = ownColumns.length;
      ColumnInfo[] combined = new ColumnInfo[parentLen + ownLen];
      int i = 0;
      while (i < parentLen) {
        combined[i] = inputColumns[i];
        ++i;
      }
      i = 0;
      while (i < ownLen) {
        combined[i + parentLen] = ownColumns[i];
        ++i;
      }
      nextStage.initialize(queryPlan, columnOffset + rightColumnCount, combined);
    }
    if (joinType == JoinType.NONE) {
      this.preConditions = queryPlan.getSelectColumns();
      this.conditionCount = queryPlan.getColumnCount();
      this.postCondition = splitFirst(queryPlan.getGroupColumns(), postConditions);
      this.joinCondition = splitFirst(queryPlan.getOrderColumns(), joinConditions);
      // A column group is kept only when its first entry is a window aggregate column; the other
      // entries become its items.
      Iterator<List<ExprNode>> groupIterator = queryPlan.getColumnGroups().iterator();
      while (groupIterator.hasNext()) {
        List<ExprNode> conditions = groupIterator.next();
        ArrayList<ExprNode> leader = new ArrayList<ExprNode>();
        ExprNode condition = splitFirst(conditions, leader);
        if (condition instanceof WindowAggregateColumn) {
          if (groupConditions == null) {
            groupConditions = new ArrayList<WindowAggregateColumn>();
          }
          groupConditions.add((WindowAggregateColumn) condition);
          groupItems.add(leader);
        }
      }
      bindOwner(this.preConditions);
      prepareConditions();
      prefetch = nextStage != null && nextStage.hasNextPage();
    } else {
      prepareOuterJoinTracking();
      binding = queryPlan.getTableBinding(table, columnOffset);
      if (binding != null && binding.size() > 0) {
        filter = queryPlan.getTableInfo(table);
      }
    }
    findOuterCondition();
  }

  /**
   * Walks each condition up to its topmost parent; when that root holds an alias table, it is
   * pointed at this table.
   */
  private void bindOwner(List<ExprNode> conditions) {
    for (ExprNode condition : conditions) {
      ExprNode rootParent = condition;
      ExprNode parent = condition.getParent();
      while (parent != null) {
        rootParent = parent;
        parent = rootParent.getParent();
      }
      if (rootParent instanceof AliasTableHolder) {
        ((AliasTableHolder) rootParent).setAliasTable(table);
      }
    }
  }

  /**
   * Records the nodes of other tables that this table's query takes values from.
   */
  protected void registerDependencies(List<ChannelAccess> nodes) {
    for (ChannelAccess node : nodes) {
      if (!dependencies.contains(node)) {
        dependencies.add(node);
      }
    }
  }

  /**
   * A query that takes values from other tables is bound to the row it runs for.
   */
  protected boolean isRsbPushdown() {
    return !dependencies.isEmpty();
  }

  /**
   * Rejects a missing or non-conditional key. Otherwise every select column is checked with
   * QueryResolver.findUngroupedColumn against the key's dependencies, and any column it reports
   * makes the index unusable.
   */
  private boolean canUseIndex(ExprNode condition) throws Exception {
    if (condition == null || !condition.isConditional()) {
      return false;
    }
    HashSet<ChannelAccess> unsupportedSet = new HashSet<ChannelAccess>();
    for (ChannelAccess node : condition.getDependencies()) {
      unsupportedSet.add(node);
    }
    int colIndex = 0;
    while (colIndex < conditionCount) {
      if (QueryResolver.findUngroupedColumn(preConditions.get(colIndex), unsupportedSet, queryPlan.getFilter()) != null) {
        return false;
      }
      ++colIndex;
    }
    return true;
  }

  /**
   * Releases the current result through setAutoFetch(false), which for the NONE stage also resets
   * the query and clears the cache, then opens a new one with a fetch mode from the row limit. A
   * joinable stage whose mode QueryKind does not support falls back to mode 16, and the first open
   * of a NONE stage with a nested source or of a cross-apply inner join uses mode 2.
   */
  private void openPage(boolean includeHeaders, ValueList leftRow) throws Exception {
    if (currentResult != null) {
      setAutoFetch(false);
    }
    int fetchMode = queryPlan.getFilter().getRowLimit();
    if (usesBlockFetch() && !QueryKind.isSupported(fetchMode)) {
      fetchMode = 16;
    }
    boolean singlePage = includeHeaders && (hasNestedSource() || isInnerJoinOnly());
    if (singlePage) {
      fetchMode = 2;
    }
    if (nextStage != null && joinType == JoinType.NONE) {
      queryPlan.clear();
    }
    T result = openResult(queryPlan, table, inputColumns, leftRow, fetchMode);
    pageExhausted = result != null && !singlePage;
    currentResult = result;
  }

  /**
   * Runs on the next stage when the previous one, through closeNestedSource, is about to reopen
   * its result, and receives that stage's table. When this table has a positive join index, an
   * alias condition and a buffered block, a filter built from the buffered rows is logged and set
   * on the owner table.
   */
  @Override
  public void setTable(SqlTable ownerTable) throws Exception {
    int tableIndex = queryPlan.getJoinIndex(joinType);
    if (tableIndex <= 0) {
      return;
    }
    if (outerCondition != null && limitBuffer != null) {
      TraceListener logger = Logging.tracerFor(queryPlan.getFilter().getQueryRequest());
      String condition = limitBuffer.buildFilter(tableIndex, logger);
      if (condition != null) {
        logger.traceMessageLevel("[*] Detailed joining filter has been built: " + condition, TraceLevel.INFO);
        queryPlan.setAlias2(ownerTable, condition);
      }
    }
  }

  @Override
  public JoinType getJoinType() {
    return joinType;
  }

  /**
   * True only for the NONE stage when the next stage's join type has a positive join index in the
   * query plan.
   */
  private boolean hasNestedSource() {
    if (joinType != JoinType.NONE) {
      return false;
    }
    if (nextStage == null) {
      return false;
    }
    int tableIndex = queryPlan.getJoinIndex(nextStage.getJoinType());
    return tableIndex > 0;
  }

  /**
   * True for a cross-apply table reached by an INNER join.
   */
  protected boolean isInnerJoinOnly() {
    if (joinType != JoinType.INNER) {
      return false;
    }
    return CrossApplyRewriter.isCrossApplyTable(table);
  }

  /**
   * Any positive remaining offset removes the paging limit; zero or less leaves it.
   */
  protected void resetPagingLimit(int remainingOffset) {
    if (remainingOffset > 0) {
      pagingLimit = -1;
    }
  }

  private void closeNestedSource() throws Exception {
    if (hasNestedSource()) {
      nextStage.setTable(table);
    }
  }

  /**
   * Takes the first select column that is an alias condition naming this table's alias, compared
   * without case, and binds it; with none, outerCondition stays null.
   */
  private void findOuterCondition() throws Exception {
    Iterator<ExprNode> iterator = queryPlan.getSelectColumns().iterator();
    while (iterator.hasNext()) {
      ExprNode condition = iterator.next();
      if (!condition.isAliasCondition() || !StringUtils3.equalsIgnoreCase(condition.getAlias(), table.getAlias())) {
        continue;
      }
      outerCondition = condition;
      condition.bindContext(queryPlan.getFilter());
      break;
    }
  }

  /**
   * Returns the first entry and puts the rest into remainder, clearing it first: [a, b, c] gives a
   * with remainder [b, c]; an empty input gives null and an empty remainder.
   */
  private ExprNode splitFirst(List<ExprNode> input, List<ExprNode> remainder) {
    remainder.clear();
    if (input.size() > 0) {
      for (int i = 1; i < input.size(); ++i) {
        remainder.add(input.get(i));
      }
      return input.get(0);
    }
    return null;
  }

  private boolean usesBlockFetch() {
    return isJoinable();
  }

  private ColumnInfo[] resolveColumns() throws Exception {
    return buildColumns(currentResult, queryPlan);
  }

  private void bindColumns() throws Exception {
    bindTableColumns(table, queryPlan, ownColumns);
  }

  /**
   * Also chains the statistics, so a table name this stage does not own is looked up in the next
   * stage.
   */
  @Override
  public void setSuccessor(PageCursor nextStage) {
    this.nextStage = nextStage;
    this.tableStats.setDelegate(nextStage.getStats());
  }

  /**
   * With reset, the row budget is rebuilt from the paging values: offset 10 and limit 5 give
   * remainingRows 15, and the first 5 rows fetched are removed; without an offset the budget is
   * unlimited. The fetch repeats from the start while keepFetching rejects the rows, and skipping
   * goes on across pages until skipRows is spent. Returns whether rows are left in the page.
   */
  @Override
  public boolean fetchPage(boolean reset) throws Exception {
    int skipRows = 0;
    if (reset) {
      remainingRows = Integer.MAX_VALUE;
      if (pagingOffset >= 0) {
        remainingRows = pagingOffset;
        if (pagingLimit > 0) {
          remainingRows += pagingLimit;
        }
      }
      if (pagingLimit > 0) {
        skipRows = pagingLimit;
      }
      // Reading again from the start drops the rows grouped, sorted or told distinct so far.
      if (rowIndex != null) {
        rowIndex.clear();
      }
      if (resultCache != null) {
        resultCache.clear();
      }
    }
    List<ValueList> fetchedRows;
    try {
      do {
        this.restart = reset;
        this.onBeforeFetch();
        fetchedRows = resultCache == null ? this.filterRows(null) : this.fetchBatch(null);
      } while (reset = !this.keepFetching(fetchedRows));
      while (skipRows > 0 && fetchedRows != null && fetchedRows.size() > 0) {
        while (skipRows > 0 && fetchedRows.size() > 0) {
          fetchedRows.remove(0);
          --skipRows;
        }
        if (fetchedRows.size() > 0) break;
        this.fetchPage(false);
      }
    }
    catch (SqlParseException e) {
      throw e;
    }
    return fetchedRows != null && fetchedRows.size() > 0;
  }

  /**
   * True when this stage and every later one are joinable.
   */
  @Override
  public boolean hasNextPage() {
    return isJoinable() && (nextStage == null || nextStage.hasNextPage());
  }

  /**
   * True only when this stage and every later one are INNER joins.
   */
  @Override
  public boolean isEndOfData() {
    return joinType == JoinType.INNER && (nextStage == null || nextStage.isEndOfData());
  }

  /**
   * Moves the chain to its next combination of blocks, later stages first, like an odometer: when
   * the next stage has no further block, this stage loads its own next block and the next stage
   * restarts from its first. With reset, a failing next stage ends the walk; otherwise a joinable
   * stage loads a block and reports success even if the block is empty.
   */
  @Override
  public boolean advancePage(boolean reset) throws Exception {
    boolean fetched = false;
    if (nextStage != null) {
      fetched = nextStage.advancePage(reset);
      if (!fetched) {
        if (reset) {
          return false;
        }
        if (!isJoinable()) {
          return false;
        }
        return this.fetchNextBlock(false) && nextStage.advancePage(true);
      }
      if (!reset) {
        return true;
      }
    }
    if (!isJoinable()) {
      return fetched;
    }
    return this.fetchNextBlock(reset) || reset;
  }

  /**
   * False for cross-apply tables and for the NONE stage; otherwise the cursor state must be open.
   */
  private boolean isJoinable() {
    if (CrossApplyRewriter.isCrossApplyTable(table)) {
      return false;
    }
    return joinType != JoinType.NONE && filter.isOpen();
  }

  // Fills the limit buffer with the next block of pages from the current result.
  private boolean fetchNextBlock(boolean restart) throws Exception {
    // The buffer is detached while it fills, so nextRow reads the source instead of the old block.
    // A restart rewinds the source and takes the source's cache size as pages per block; later
    // calls take it from JoinPageSizer. Each page raises the buffer limit by its row count, or by
    // fetchSize without paging, and a short page or a sliced result ends the block. A restart
    // gathering fewer than fetchSize rows adds a round: pages of 20, two per block, give 40 rows,
    // so two more pages are read.
    JoinLimitBuffer buffer = limitBuffer;
    if (buffer != null) {
      buffer.clear();
    } else {
      buffer = new JoinLimitBuffer(binding, ownColumns, inputColumns);
    }
    limitBuffer = null;
    int pageSize = getPageCacheSize();
    boolean pagingSupported = isPagingSupported();
    int rowCount;
    if (restart) {
      advanceSource(null);
      rowCount = getPageRowCount();
    } else {
      pageSizer.recordTiming();
      pageSize = pageSizer.nextPageSize();
      setCacheSize(pageSize);
      rowCount = getNextPageRowCount();
    }
    int totalPages = pageSize;
    pageSizer.markStart(totalPages);
    int remainingPages = pageSize;
    while (remainingPages > 0 && (!pagingSupported || rowCount > 0)) {
      int rows = pagingSupported ? rowCount : this.fetchSize;
      buffer.setLimit(buffer.size() + rows);
      int oldSize = buffer.size();
      // When right rows are tracked, every buffered row starts as unmatched until trackMatch
      // withdraws it.
      if (rightUnmatched != null) {
        ValueList row = nextRow();
        while (row != null) {
          rightUnmatched.put(row.getLength(), row);
          if (!buffer.accept(row)) break;
          row = nextRow();
        }
      } else {
        while (buffer.accept(nextRow())) {
        }
      }
      if (currentResult instanceof SlicedResultSet || buffer.size() - oldSize < rows) break;
      if (--remainingPages > 0) {
        rowCount = getNextPageRowCount();
        continue;
      }
      if (restart && buffer.size() < this.fetchSize) {
        remainingPages = pageSize;
        totalPages += pageSize;
        rowCount = getNextPageRowCount();
      }
    }
    pageSizer.setPageSize(totalPages);
    // The source's cache size goes back to 1 once the block is read.
    setCacheSize(1);
    int bufferedRows = buffer.size();
    limitBuffer = buffer;
    pageSizer.recordRowCount(bufferedRows);
    return bufferedRows > 0;
  }

  @Override
  public JoinRowStats getStats() {
    return tableStats;
  }

  /**
   * Releases the current result and leaves currentResult null until the next openPage; enabling
   * also reaches the next stage, while the query reset and cache clearing stay with this stage.
   */
  @Override
  public void setAutoFetch(boolean enable) throws Exception {
    releaseResult(currentResult);
    currentResult = null;
    if (enable && nextStage != null) {
      nextStage.setAutoFetch(enable);
    }
    if (joinType == JoinType.NONE) {
      queryPlan.resetQuery();
    }
    if (resultCache != null) {
      resultCache.clear();
    }
  }

  /**
   * Returns the number of column infos built by getColumnInfos.
   */
  @Override
  public int getRowCount() {
    return this.getColumnInfos().length;
  }

  /**
   * Built once and cached: only select columns that are not plain Column nodes contribute, each
   * giving one info per part, with targetIndex running across all of them and schemaIndex
   * restarting at 0 per column.
   */
  @Override
  public ColumnInfo[] getColumnInfos() {
    if (this.columnInfoCache != null) {
      return this.columnInfoCache;
    }
    ArrayList<ColumnInfo> infos = new ArrayList<ColumnInfo>();
    int targetIndex = 0;
    int i = 0;
    while (i < conditionCount) {
      ExprNode condition = preConditions.get(i);
      if (!(condition instanceof Column)) {
        int schemaIndex = 0;
        ExprNode[] children = condition.getParts();
        int j = 0;
        while (j < children.length) {
          ColumnInfo columnInfo = children[j].getColumnInfo(targetIndex, schemaIndex);
          Assertions.assertTrue(columnInfo != null);
          infos.add(columnInfo);
          ++schemaIndex;
          ++targetIndex;
          ++j;
        }
      }
      ++i;
    }
    this.columnInfoCache = infos.toArray(new ColumnInfo[targetIndex]);
    return this.columnInfoCache;
  }

  /**
   * Reaches the current result of every stage in the chain.
   */
  @Override
  public void setPageWatcher(INextPageWatcher rootHandler) {
    this.setResultWatcher(this.currentResult, rootHandler);
    if (nextStage != null) {
      nextStage.setPageWatcher(rootHandler);
    }
  }

  /**
   * Indexes the columns by a lowercase key before handing them to the query plan: the column alias
   * for a subquery table, alias::tableAlias for a nested join, the column name otherwise; a later
   * column with the same key replaces an earlier one. A column aliased Id from table t gets the
   * key id::t.
   */
  protected void bindTableColumns(SqlTable table, ResultHandler queryPlan, ColumnInfo[] columns) throws Exception {
    boolean subQueryColumns = table.getQuery() != null;
    boolean joinedColumns = table.getNestedJoin() != null;
    Hashtable<String, List<ColumnInfo>> columnIndex = new Hashtable<String, List<ColumnInfo>>();
    int i = 0;
    while (i < columns.length) {
      String key = subQueryColumns ? columns[i].getColumnAlias() : (joinedColumns ? columns[i].getColumnAlias() + "::" + columns[i].getTableAlias() : columns[i].getColumnName());
      ArrayList<ColumnInfo> forwardTargets = new ArrayList<ColumnInfo>();
      forwardTargets.add(columns[i]);
      columnIndex.put(key.toLowerCase(), forwardTargets);
      ++i;
    }
    queryPlan.loadColumns(subQueryColumns, joinedColumns, QueryResolver.listTables(table), columnIndex, columns, this.columnOffset);
  }

  /**
   * Hooks with defaults: hasMoreData true lets moveToFirstPageIfNeeded reopen, onBeforeFetch runs
   * before every fetch, and keepFetching false makes fetchPage start over with reset.
   */
  protected boolean hasMoreData() {
    return true;
  }

  protected void onBeforeFetch() {
  }

  protected boolean keepFetching(List<ValueList> rows) throws Exception {
    return true;
  }

  protected abstract void releaseResult(T result) throws Exception;

  protected abstract void rewindResult(T result) throws Exception;

  /**
   * A null return is taken as the end of the source.
   */
  protected abstract ValueList readRow(T result, ValueList row) throws Exception;

  protected abstract ColumnInfo[] buildColumns(T result, ResultHandler queryPlan) throws Exception;

  protected abstract int fetchPageRowCount(T result) throws Exception;

  protected abstract int fetchNextPageRowCount(T result) throws Exception;

  /**
   * Opens the source for this table, bound to leftRow when one is given, in the fetch mode chosen
   * by openPage.
   */
  protected abstract T openResult(ResultHandler queryPlan, SqlTable table, ColumnInfo[] parentColumns, ValueList leftRow, int fetchMode) throws Exception;

  protected abstract void setResultWatcher(T result, INextPageWatcher watcher);

  /**
   * Shared by every page sizer of every subclass, only to number them for debug output.
   */
  private static int instanceCount = 0;

  /**
   * Adapts how many pages fetchNextBlock reads per block from the measured time per row, keeping
   * the last two samples of time, time per row and trend in two-item arrays, index 1 holding the
   * newest.
   */
  class JoinPageSizer {
    private long[] times;
    private float[] timePerRow;
    private float[] trend;
    private float trendChange;
    private int step;
    private int pageSize;
    private int treatedRows;
    private int rowDelta;
    private int id;
    private int cycle;
    static private final int DEFAULT_STEP = 2;

    private JoinPageSizer() {
      treatedRows = 0;
      rowDelta = 0;
      times = new long[2];
      timePerRow = new float[2];
      trend = new float[2];
      step = DEFAULT_STEP;
      id = ++instanceCount;
    }

    private float lastTimePerRow() {
      return timePerRow[1];
    }

    private float lastTrend() {
      return trend[1];
    }

    private float getTrendChange() {
      return trendChange;
    }

    private int getRowDelta() {
      return rowDelta;
    }

    /**
     * Starts the clock for a block, so the next recordTiming measures from here.
     */
    public void markStart(int newPageSize) {
      this.times[1] = System.nanoTime();
      ++cycle;
      pageSize = newPageSize;
    }

    public void setPageSize(int totalPages) {
      pageSize = totalPages;
    }

    /**
     * Time per row is the nanoseconds since the last mark divided by rows treated, or by 1000000
     * when none; the trend divides the change in time per row by the change in rows, again 1000000
     * when zero, and the trend change flips sign when rows fell.
     */
    public void recordTiming() {
      times[0] = times[1];
      times[1] = System.nanoTime();
      timePerRow[0] = timePerRow[1];
      timePerRow[1] = ((float) (times[1] - times[0])) / (float) (treatedRows == 0 ? 1000000 : treatedRows);
      trend[0] = trend[1];
      trend[1] = (timePerRow[1] - timePerRow[0]) / (float) (rowDelta == 0 ? 1000000 : rowDelta);
      trendChange = (trend[1] - trend[0]) * (float) (rowDelta >= 0 ? 1 : -1);
    }

    /**
     * Keeps the block's row count and its change from the previous block.
     */
    public void recordRowCount(int rowCount) {
      rowDelta = rowCount - treatedRows;
      treatedRows = rowCount;
    }

    /**
     * Grows by twice the step when the trend change is negative, or positive while the last trend
     * is negative; shrinks by one step when both are positive and the size exceeds the step. With
     * step 2, a size of 6 becomes 10 or 4.
     */
    public int nextPageSize() {
      int newPageSize = pageSize;
      float localLastTrend = lastTrend();
      float change = getTrendChange();
      if (change < 0.0f || change > 0.0f && localLastTrend < 0.0f) {
        newPageSize += step * 2;
      } else if (change > 0.0f && localLastTrend > 0.0f && newPageSize > this.step) {
        newPageSize -= this.step;
      }
      if (Logging.debugMode) {
        long mb = 0x100000L;
        Runtime runtime = Runtime.getRuntime();
        long memUsed = (runtime.totalMemory() - runtime.freeMemory()) / mb;
        long memFree = runtime.freeMemory() / mb;
        String params = String.format("[table:%d; cycle:%d; used:%d Mb; free:%d Mb] time_per_row=%f, treated_rows=%d, new_pages_per_block=%d", id, cycle, memUsed, memFree, this.lastTimePerRow(), treatedRows, newPageSize);
        System.out.println("Joining:" + params);
      }
      return newPageSize;
    }
  }

  /**
   * Counts rows read and moves for one table, and the time from the moves until its first null
   * row; any name other than this table's full name is answered by the next stage's stats, or -1
   * without them.
   */
  class JoinTableStats implements JoinRowStats {
    private String tableName;
    private int count;
    private long time;
    private int forwardCount;
    private int backwardCount;
    private JoinRowStats delegate;
    private boolean finished;

    /**
     * The name is stored in lower case, and lookups compare it without case.
     */
    public JoinTableStats(SqlTable table) {
      tableName = table.getFullName().toLowerCase();
    }

    private void recordEnd() {
      this.recordRow(null);
    }

    /**
     * Each read of this table's values first fixes the elapsed time, as if the table had ended.
     */
    @Override
    public int getCount(String name) {
      if (!StringUtils3.equalsIgnoreCase(name, tableName)) {
        return this.delegate == null ? -1 : this.delegate.getCount(name);
      }
      recordEnd();
      return count;
    }

    @Override
    public long getTime(String name) {
      if (!StringUtils3.equalsIgnoreCase(name, tableName)) {
        return this.delegate == null ? -1L : this.delegate.getTime(name);
      }
      recordEnd();
      return time;
    }

    @Override
    public int getForwardCount(String tableAlias) {
      if (!StringUtils3.equalsIgnoreCase(tableAlias, tableName)) {
        return this.delegate == null ? -1 : this.delegate.getForwardCount(tableAlias);
      }
      recordEnd();
      return forwardCount;
    }

    @Override
    public int getBackwardCount(String tableAlias) {
      if (!StringUtils3.equalsIgnoreCase(tableAlias, tableName)) {
        return this.delegate == null ? -1 : this.delegate.getBackwardCount(tableAlias);
      }
      recordEnd();
      return backwardCount;
    }

    public void setDelegate(JoinRowStats valuesAll) {
      this.delegate = valuesAll;
    }

    /**
     * A true argument counts into backwardCount and false into forwardCount; the start time is
     * reset on every move until a false move has been counted.
     */
    public void recordMove(boolean forward) {
      if (forwardCount == 0) {
        time = System.currentTimeMillis();
      }
      if (forward) {
        ++backwardCount;
      } else {
        ++forwardCount;
      }
    }

    /**
     * A row adds to the count; the first null turns the start time into the elapsed time, and
     * later nulls change nothing.
     */
    public void recordRow(ValueList row) {
      if (row != null) {
        ++count;
      } else if (!finished) {
        time = System.currentTimeMillis() - time;
        finished = true;
      }
    }
  }
}
