/*
 * Collects the text of every EncryptedData and EncryptedKey element in the xmlenc namespace by
 * running the inherited parse() and handling each event in handleEvent. Two flags and two
 * TextBuffers are the state shared between those callbacks. Events of type 1 start a capture,
 * events of type 2 end one, and other events are appended to whichever capture is open.
 * findEncryptedElements resets that state before parsing. It then copies the finished captures
 * into the caller's lists and logs them.
 */
package JalraTor;

/**
 * Parses an xml file and returns all <EncryptedData> and <EncryptedKey> elements.
 *
 */
class EncryptionElementScanner extends XmlStreamWriter {

  /**
   * Finished captures are stored here when their closing event arrives, so a nested EncryptedKey
   * is listed before the EncryptedData that encloses it.
   */
  private StringList encryptedDataNodes = new StringList();

  private StringList encryptedKeyNodes = new StringList();

  /**
   * Holds the capture still in progress, and is emptied after each closing event.
   */
  private TextBuffer dataPath = new TextBuffer();

  private TextBuffer keyPath = new TextBuffer();

  private boolean inEncryptedData;

  private boolean inEncryptedKey;

  public EncryptionElementScanner()
  {
    super(null, new Object());
  }

  public void findEncryptedElements(StringList encryptedData, StringList encryptedKeys)

  {
    log("Finding all <EncryptedData> and <EncryptedKey> elements.");

    // Clears anything left by an earlier call, such as an element that was opened but never
    // closed, so one scanner can be reused.
    dataPath.clear();
    keyPath.clear();

    encryptedDataNodes.clear();
    encryptedKeyNodes.clear();
    inEncryptedData = false;
    inEncryptedKey = false;
    // The caller's lists are emptied first, so they end up holding only this run's results.
    encryptedData.clear();
    encryptedKeys.clear();

    setProgress(0, 0);
    parse();
    setProgress(100, 0);

    log(formatMessage("Found {0} <EncryptedData> elements.", encryptedDataNodes.size()));
    for (int i = 0; i < encryptedDataNodes.size(); i++) {
      encryptedData.add(encryptedDataNodes.getItem(i));
      log(formatMessage("Encrypted Data {0}:", i));
      log(encryptedDataNodes.getItem(i));
    }
    log(formatMessage("Found {0} <EncryptedKey> elements.", encryptedKeyNodes.size()));
    for (int i = 0; i < encryptedKeyNodes.size(); i++) {
      encryptedKeys.add(encryptedKeyNodes.getItem(i));
      log(formatMessage("Encrypted Key {0}:", i));
      log(encryptedKeyNodes.getItem(i));
    }

    log("Finished finding all <EncryptedData> and <EncryptedKey> elements.");
  }

  @Override
  protected void handleEvent(int type, String localName, String namePrefix, String text, String nsUri)
  {
    // Each event advances progress by the byte length of its localName.
    updateProgress((long) ByteUtil.toBytes(localName).length, 0);

    if (type == 2) {
      if (isElement(text, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#")) {
        inEncryptedData = false;

        // We've reached the end of the EncryptedData element. Lets add it to our list.
        dataPath.append(localName);
        encryptedDataNodes.add(dataPath.getText());
        dataPath.clear(); // reset for next element
        return;
      }

      if (isElement(text, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#")) {
        inEncryptedKey = false;

        // We've reached the end of the EncryptedKey element. Lets add it to our list.
        keyPath.append(localName);
        encryptedKeyNodes.add(keyPath.getText());
        keyPath.clear();

        // When a key closes inside EncryptedData, its closing piece also goes into dataPath, so
        // the captured data text keeps its nested key. The return stops the generic append below
        // from adding the piece twice.
        if (inEncryptedData) {
          dataPath.append(localName);
        }
        return;
      }
    }

    if (type == 1) {
      boolean isEncryptedData = isElement(text, "EncryptedData", "http://www.w3.org/2001/04/xmlenc#");
      boolean isEncryptedKey = isElement(text, "EncryptedKey", "http://www.w3.org/2001/04/xmlenc#");

      if (isEncryptedData) {
        inEncryptedData = true;
        dataPath.append(localName);
      }
      // A key that starts inside EncryptedData is appended to both buffers.
      if (isEncryptedKey) {
        inEncryptedKey = true;
        keyPath.append(localName);
        if (inEncryptedData) {
          dataPath.append(localName);
        }
      }
      if (isEncryptedData || isEncryptedKey) {
        return;
      }
    }

    // Check if the parent is a CipherValue.
    KeyValueStore hierarchy = getHierarchy();
    // With no hierarchy the parent name is empty, so it cannot match CipherValue.
    String parentName = hierarchy == null ? "" : hierarchy.getCurrent();


    // Only events of type 0 under CipherValue, inside EncryptedData but not inside a key, are left
    // out of dataPath. The same content inside an EncryptedKey is still kept in both buffers.
    boolean isCipherValue = inEncryptedData
        && !inEncryptedKey
        && type == 0
        && isElement(parentName, "CipherValue", "http://www.w3.org/2001/04/xmlenc#");
    // inside the encrypted data except for a cipher value.
    if (inEncryptedData && !isCipherValue) {
      dataPath.append(localName);
    }

    if (inEncryptedKey) {
      keyPath.append(localName);
    }
    return;
  }
}
