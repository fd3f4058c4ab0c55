/*
 * Declares callbacks for an event source: a start notice, packet details, named events and
 * messages, values and details being added, changed or removed, info and error notices, and a
 * reset. The interface itself fixes no calling order and no meaning for the flags, tokens or
 * codes.
 */
package JalraTor;

public interface EventSink6
{
  void onStart (int infoFlags, String serviceToken);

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

  void onEvent (String eventType, String eventData);

  void onValue (String sender, String infoType, String strValue);

  void onValueChanged (String sender, String infoType, String strValue);

  void onDetail (String sender, String infoType, String strValue, String sInfo);

  void onMessage (String eventData);

  void onReset ();

  void onInfo (String sender, String infoType, int infoCode, String sInfo);

  void onError (String sender, String infoType, int infoCode, String sInfo);

  void onValueRemoved (String sender, String infoType, String strValue);

  void onDetailChanged (String sender, String infoType, String strValue, String sInfo);
}
