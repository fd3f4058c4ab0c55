/*
 * Declares callbacks for item changes, each receiving a Segment, plus plain message, warning and
 * close notifications and an event that carries an AbstractEdiDialect sender.
 */
package JalraTor;

interface TransferListener2
{
  void onItemAdded (Segment cancel);
  void onItemRemoved (Segment cancel);
  void onItemUpdated (Segment cancel);
  void onItemDeleted (Segment cancel);
  void onItemSelected (Segment cancel);
  void onItemLoaded (Segment cancel);
  void onMessage (String sender);
  void onClose ();
  void onItemSaved (Segment cancel);
  void onWarning (String sender);
  void onItemCopied (Segment cancel);
  void onEvent (AbstractEdiDialect sender, String message);
}
