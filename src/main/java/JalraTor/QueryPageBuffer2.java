/*
 * Holds a fixed page of string cells for up to maxRows rows, stored row by row in one flat array.
 * A writer calls open to add a row, then fills it with setString, or fills any row already added
 * with setStringAt. getCell reads cells back. release empties the page for reuse, and release2
 * gives the page to its PageSource through addBatch.
 */
package JalraTor;

import java.util.Arrays;

class QueryPageBuffer2 implements WritablePage
{
   /**
    * Cell (row, column) sits at row * columnCount + column; with 3 columns, row 2 column 1 is
    * index 7.
    */
   private String[] cells;

   private int rowCount;

   private int maxRows;

   private String[] columnNames;

   private PageSource owner;

   public QueryPageBuffer2(PageSource owner, String[] columnNames, int maxRows)
   {
      this.owner = owner;
      this.columnNames = columnNames;
      this.maxRows = maxRows;
      cells = new String[maxRows * getColumnCount()];
   }

   // Starts a new row.
   @Override
   public void open() throws ConnectorException
   {
      // Throws once maxRows rows exist; release must run before the page accepts more.
      if (rowCount >= maxRows)
         throw ErrorFactory4.create("QueryPageBuffer", "Too many rows added to the page.");
      rowCount++;
   }

   @Override
   public void setString(int column, String value) throws ConnectorException
   {
      if (column < 0 || column >= getColumnCount())
         throw ErrorFactory4.create("QueryPageBuffer", "Invalid column index");

      if (rowCount <= 0)
         throw ErrorFactory4.create("QueryPageBuffer", "Invalid row.");

      // setString always writes into the most recently opened row.
      int row = rowCount - 1;

      cells[row * getColumnCount() + column] = value;
   }

   @Override
   public void setStringAt(int row, int column, String value) throws ConnectorException
   {
      if (column < 0 || column >= getColumnCount())
         throw ErrorFactory4.create("QueryPageBuffer", "Invalid column index");

      if (rowCount <= 0 || row < 0 || row >= rowCount)
         throw ErrorFactory4.create("QueryPageBuffer", "Invalid row.");

      cells[row * getColumnCount() + column] = value;
   }

   @Override
   public boolean isOpen()
   {
      // True only when the page is full, holding exactly maxRows rows.
      return rowCount == maxRows;
   }

   // Clears all rows so the page can be filled again.
   @Override
   public void release()
   {
      rowCount = 0;
      Arrays.fill(cells, null);
   }

   @Override
   public String[] getColumnNames()
   {
      return columnNames;
   }

   @Override
   public int getColumnCount()
   {
      return columnNames.length;
   }

   @Override
   public int getRowCount()
   {
      return rowCount;
   }

   @Override
   public String getCell(int row, int column) throws ConnectorException
   {
      if (row < 0 || row >= rowCount)
         throw ErrorFactory4.create("QueryPageBuffer", "Invalid row index");

      if (column < 0 || column >= getColumnCount())
         throw ErrorFactory4.create("QueryPageBuffer", "Invalid column index");

      return cells[row * getColumnCount() + column];
   }

   // Hands this page back to its owner.
   @Override
   public void release2() throws ConnectorException
   {
      owner.addBatch(this);
   }
}
