package JalraTor;

/**
 * Adds table, option, column and segment callbacks to ParameterSink2.
 */
public interface ExtendedWireHandler extends ParameterSink2 {
  void onTable(String fileName, String location, String format, long size);

  void onTableDetails(String fileName, String location, String format, long rows, String owner, long schemaVersion, long fileVersion, String flag1, String flag2);

  void onOption(int optionFlag, int num, boolean[] flags);

  void onColumn(String catalog, String columnName, String displayName, String description);

  void onSegment(int typeId, String segmentOfData, long startRowNumber, long endRowNumber, String dataTempTableName);
}
