package JalraTor;

/**
 * Events a document engine raises to its owner while it reads and writes records.
 */
public interface EngineEvents
{
  void onLogEntry(String arg1, String arg2, int arg3, String arg4);

  void onRecordStart(String arg1, String arg2, String arg3);

  void onFinish();

  void onLogDetail(String arg1, String arg2, int arg3, String arg4);

  void onStatus(int arg1, String arg2);

  void onProperty(String arg1, String arg2);

  void onRecordAttribute(String arg1, String arg2, String arg3, String arg4);

  void onRecordEnd(String arg1, String arg2, String arg3);

  void onRecordValue(String arg1, String arg2, String arg3);

  void onMessage(String arg1);

  void onRecordReference(String arg1, String arg2, String arg3, String arg4);

  void onError(int arg1, String arg2, int arg3, String arg4, String arg5, String arg6, String arg7, int arg8);
}
