/*
 * Declares thirteen void callbacks through which values are handed over one call at a time: single
 * strings, pairs and triples of strings, name lists, file entries, and byte arrays with
 * descriptive strings. Many of them are indexed by an integer such as a position, a column id or a
 * data type. The interface itself keeps no state and fixes no order of calls.
 */
package JalraTor;

public interface ProtocolCallbacks2 {
  void setStringAt(int place, String value);

  void setIntAndString(String key, int index, String value);

  void writeFileEntry(String path, String modifier, boolean exists, long size, String modDate,
      boolean encrypted);

  void setTypeName(int dataType, String nativeType);

  void setPairAt(int data, String sensitive, String insensitive);

  void setTripleAt(int data, String sensitive, String insensitive, String description);

  void setQualifiedName(int qualifierType, String value, String separator);

  void setColumnNames(String[] names);

  void setKeyColumns(String table, String name, String description, String[] column, boolean direction);

  void setProcedureBlob(byte[] blob, String mimetype, String mimeSubtype, String displayName, String title,
      String description, boolean[] extraInfo);

  void setCatalog(String catalogName);

  void setDescription(int columnId, String label, String description);

  void setBinaryValue(int columnId, String displayName, String mimetype, long maxSize,
      int height, byte[] fileData, boolean[] extraInfo);
}
