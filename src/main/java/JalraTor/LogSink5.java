/*
 * Declares the same twelve callbacks as EventSink6, with identical signatures but in a different
 * order and without extending it, so a single class can implement both interfaces with one set of
 * methods.
 */
package JalraTor;

public interface LogSink5
{
  void onInfo (String sender, String infoType, int infoCode, String sInfo);
  void onValue (String sender, String infoType, String strValue);
  void onReset ();
  void onError (String sender, String infoType, int infoCode, String sInfo);
  void onStart (int infoFlags, String serviceToken);
  void onEvent (String eventType, String eventData);
  void onDetail (String sender, String infoType, String strValue, String sInfo);
  void onValueChanged (String sender, String infoType, String strValue);
  void onValueRemoved (String sender, String infoType, String strValue);
  void onMessage (String eventData);
  void onDetailChanged (String sender, String infoType, String strValue, String sInfo);

  void onPacket (
    int infoFlags,
    String serviceToken,
    int packetNum,
    String eventType,
    String sender,
    String info,
    String subType,
    int infoCode
    );
}
