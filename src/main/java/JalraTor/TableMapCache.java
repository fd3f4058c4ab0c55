/*
 * Caches table map entries and resolves one by table id into the shared text buffers. load
 * converts rawBuffer to bytes and reads a page size, a column count and then entries. resolveEntry
 * picks an entry and writes its schema, its name and its slash-joined path parts to the other
 * buffers.
 */
package JalraTor;

import java.util.Vector;

class TableMapCache {

   public int pageSize;
   public int columnCount;
   public Vector entries = new Vector();
   public TextBuffer rawBuffer = new TextBuffer();
   public TextBuffer schemaBuffer = new TextBuffer();
   public TextBuffer nameBuffer = new TextBuffer();
   public TextBuffer queryBuffer = new TextBuffer();

   public void load() {
      byte[] rawData = CertificateUtil2.toBytes(rawBuffer.getText());
      Buffer sourceBuffer = new Buffer(rawData);
      pageSize = sourceBuffer.readByte();
      columnCount = sourceBuffer.readByte();
      // Entries are appended without clearing, so every call to load adds a full set again.
      while (sourceBuffer.remaining() > 0) {
         TableMapEntry tableMapEntry = new TableMapEntry();
         tableMapEntry.read(columnCount, sourceBuffer);
         entries.add(tableMapEntry);
      }
   }

   public boolean resolveEntry(int tableId, String tableName) {
      if (rawBuffer.length() > 0) {
         Vector candidateIndexes = new Vector();
         for (int i = 0; i < entries.size(); i++) {
            if (tableId == ((TableMapEntry) entries.get(i)).tableId) {
               candidateIndexes.add(i);
            }
         }
         if (candidateIndexes.size() > 1 && !StringUtils3.isBlank(tableName)) {
            // Trims from the end until one candidate remains. With matches at 2, 5 and 7 and only
            // 5 matching the name, 5 is chosen; with no name match, trimming stops at 2.
            for (int i = candidateIndexes.size() - 1; i >= 0 && candidateIndexes.size() > 1; i--) {
               if (!(((TableMapEntry) entries.get((int) (Integer) candidateIndexes.get(i))).nameInfo.matches(tableName))) {
                  candidateIndexes.removeElementAt(i);
               }
            }

         }
         if (candidateIndexes.size() > 0) {
            TableMapEntry tableMapEntry = (TableMapEntry) entries.get((int) (Integer) candidateIndexes.get(0));
            schemaBuffer.setPair(tableMapEntry.locator.getCatalog(), tableMapEntry.locator.getName());
            nameBuffer.setValue(tableMapEntry.nameInfo);
            queryBuffer.clear();
            // Uses the entry's own column count, not the one read by load.
            for (int i = 0; i < tableMapEntry.columnCount; i++) {
               if (i != 0) {
                  queryBuffer.append("/");
               }
               queryBuffer.append(tableMapEntry.pathParts.getPart(i));
            }
            return true;
         }
      }
      return false;
   }

}
