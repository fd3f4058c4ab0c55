/*
 * Receives directory and list-entry callbacks and adds each one as an item on the inherited
 * target, using the session for the current path, date formatting and a bulk-mode switch; status
 * and progress callbacks are ignored. Both entry callbacks read the session, so setSession must be
 * called before they arrive, and the listener counts as ready only while that session is open.
 */
package JalraTor;

class PartnerFileListener extends BaseListener implements ExtendedWireHandler {
  private HierarchicalItemStore session;

  public PartnerFileListener(ConnectionContext4 context) {
    super(context);
  }

  public void setSession(HierarchicalItemStore value) {
    session = value;
  }

  @Override
  protected boolean isReady() {
    return (session != null && !session.isClosed());
  }

  @Override
  public void onDirectory(String originator, String message, String type, long received) {
    if ((target != null) && !session.bulkMode) {
      target.addItem(message, true, 0, "", "");
    }
  }

  @Override
  public void onListEntry(String originator, String message, String loginCode, long size, String permissions, long bc, long value, String type,
      String href) {
    if ((target != null) && !session.bulkMode) {
      TextBuffer fullPath = new TextBuffer();
      fullPath.append(session.getCurrentPath());
      // An entry naming the current path itself is not added.
      if (fullPath.equalsText(message)) {
        return;
      }

      boolean isSubfolder = type.equals("folder");
      if (isSubfolder && message.endsWith("/")) {
        message = message.substring(0, message.length() - 1);
      }
      // report entries relative to the current path
      if (fullPath.length() > 0 && message.startsWith(fullPath.getText())) {
        // With current path "docs/" the entry "docs/a.txt" is added as "a.txt"; folder names had
        // their trailing slash removed just above.
        message = message.substring(fullPath.length());
      }

      target.addItem(message, isSubfolder, size, session.formatDate(bc), "");
    }
  }

  @Override
  public void onStatus(String originator, String message, String a2, String a3) {
  }

  @Override
  public void onProgress(int loginCode, String originator, long value, long size, String account) {
  }
}
