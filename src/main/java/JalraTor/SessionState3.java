/*
 * Plain state holder: the no-argument constructor clears everything through reset. Each getter and
 * setter reads or writes one field, with no checks and no derived values. Text parts go through
 * their StringRef objects, while the timing numbers, fetch size and row cap are primitive fields.
 * duration is stored as given and is never computed from startTime and endTime.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.StringRef;

/**
 * Holds the parts of one parsed statement as text plus timing and fetch limits; every text part
 * lives in its own StringRef so reset can clear it in place.
 */
public class SessionState3 implements Cloneable {

   private StringRef query = new StringRef();
   private StringRef selectColumns = new StringRef();
   private StringRef table = new StringRef();
   private StringRef isJoin = new StringRef();
   private StringRef joinTable = new StringRef();
   private StringRef criteria = new StringRef();
   private StringRef resolvedCriteria = new StringRef();
   private StringRef orderBy = new StringRef();
   private StringRef groupBy = new StringRef();
   private StringRef limit = new StringRef();
   private StringRef offset = new StringRef();
   private StringRef insertSelect = new StringRef();
   /**
    * Example: start 100 and end 250 still leave duration at 0 until setDuration(150) is called.
    */
   private long startTime;
   private long endTime;
   private long duration;
   private int fetchSize;
   private long maxRows;

   public SessionState3() {
      // Field initializers run before the constructor body, so the StringRef objects already exist
      // when reset calls clear on them.
      this.reset();
   }

   /**
    * Numbers go back to zero only on this object, but the text parts are cleared inside StringRef
    * objects that a clone may share, so resetting one copy also clears the other's text.
    */
   public void reset() {
      this.startTime = 0L;
      this.endTime = 0L;
      this.duration = 0L;
      this.fetchSize = 0;
      this.maxRows = 0L;
      this.query.clear();
      this.selectColumns.clear();
      this.table.clear();
      this.isJoin.clear();
      this.joinTable.clear();
      this.criteria.clear();
      this.resolvedCriteria.clear();
      this.orderBy.clear();
      this.groupBy.clear();
      this.limit.clear();
      this.offset.clear();
      this.insertSelect.clear();
   }

   public String getQuery() {
      return this.query.getValue();
   }

   public void setQuery(String value) {
      // Writes into the held StringRef rather than replacing it, so a clone sharing it sees the
      // new query too; the other text setters behave the same way.
      this.query.setValue(value);
   }

   public String getSelectColumns() {
      return this.selectColumns.getValue();
   }

   public void setSelectColumns(String value) {
      this.selectColumns.setValue(value);
   }

   public String getTable() {
      return this.table.getValue();
   }

   public void setTable(String value) {
      this.table.setValue(value);
   }

   public String getIsJoin() {
      return this.isJoin.getValue();
   }

   public void setIsJoin(String value) {
      this.isJoin.setValue(value);
   }

   public String getJoinTable() {
      return this.joinTable.getValue();
   }

   public void setJoinTable(String value) {
      this.joinTable.setValue(value);
   }

   public String getCriteria() {
      return this.criteria.getValue();
   }

   public void setCriteria(String value) {
      this.criteria.setValue(value);
   }

   public String getResolvedCriteria() {
      return this.resolvedCriteria.getValue();
   }

   public void setResolvedCriteria(String value) {
      this.resolvedCriteria.setValue(value);
   }

   public String getOrderBy() {
      return this.orderBy.getValue();
   }

   public void setOrderBy(String value) {
      this.orderBy.setValue(value);
   }

   public String getGroupBy() {
      return this.groupBy.getValue();
   }

   public void setGroupBy(String value) {
      this.groupBy.setValue(value);
   }

   public String getLimit() {
      return this.limit.getValue();
   }

   public void setLimit(String value) {
      this.limit.setValue(value);
   }

   public String getOffset() {
      return this.offset.getValue();
   }

   public void setOffset(String value) {
      this.offset.setValue(value);
   }

   public String getInsertSelect() {
      return this.insertSelect.getValue();
   }

   public void setInsertSelect(String value) {
      this.insertSelect.setValue(value);
   }

   public long getStartTime() {
      return this.startTime;
   }

   public void setStartTime(long value) {
      this.startTime = value;
   }

   public long getEndTime() {
      return this.endTime;
   }

   public void setEndTime(long value) {
      this.endTime = value;
   }

   public long getDuration() {
      return this.duration;
   }

   public void setDuration(long value) {
      this.duration = value;
   }

   public int getFetchSize() {
      return this.fetchSize;
   }

   public void setFetchSize(int value) {
      // Stored without range checks; reset puts it back to 0.
      this.fetchSize = value;
   }

   public long getMaxRows() {
      return this.maxRows;
   }

   public void setMaxRows(long value) {
      // A long, unlike the int fetchSize; stored without range checks and zeroed by reset.
      this.maxRows = value;
   }

   /**
    * Shallow copy: the clone shares the same StringRef objects, so a set on one copy's text
    * parts shows in the other.
    */
   @Override
   public Object clone() throws CloneNotSupportedException {
      return super.clone();
   }
}
