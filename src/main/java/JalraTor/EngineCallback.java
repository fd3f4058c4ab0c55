package JalraTor;

/**
 * Schema events an EDI document engine raises to its owner.
 */
public interface EngineCallback
{
	void writeColumnInfo(String schemaName, String name, int ordinal, String datatype);

	void writeView(String procedureName, String schemaName, String schemaUsage);

	void flush();

	void writeIndexInfo(String keyName, String unique, int ordinal, String schemaName);

	void writeStatus(int level, String message);

	void writeKey(String schemaLocation, String schemaFeature);

	void writeProcedure(String procedureName, String procedureInfo, String procedureType, String schema);

	void writeForeignKey(String foreignKeyName, String thisColumn, String foreignTable);

	void writeViewDefinition(String viewName, String viewNumber, String text);

	void writeError(String xmlData);

	void writeTrigger(String triggerName, String triggerRunTime, String event, String statement);

	void writeStatement(int elementLevel, String name, int oType, String ptrType, String objId,
			String value, String parentId, int lineType);
}
