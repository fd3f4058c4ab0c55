package JalraTor;

/**
 * The events of an object store client that its owner receives: notifications, progress, warnings,
 * listed records, log lines and status.
 */
public interface ResultListener2 {
  void onNotification(String newState, String scopeId, String scopeProperties, String details);

  void onProgress(int completionPercentage, int optionFlags, boolean[] continueFlag);

  void onWarning(String id, String msg);

  void onRecord(String id, String oType, String oName, long oId, String oAttributes, String timestamp, String path, String recType, String recValues, boolean batchFirstRecord, boolean batchLastRecord);

  void onLog(int logLevel, String connection, String level, long cmdId, String timestamp, String msg, String fields);

  void onStatus(String sender, String msg);
}
