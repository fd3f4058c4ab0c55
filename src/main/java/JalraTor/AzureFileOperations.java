/*
 * Runs file and directory operations against a share-based remote store by splitting each
 * slash-separated remote path with PathParser.split into a container (the share) and an item. Most
 * public methods then pass the container to validateRemotePath, which rejects an empty one with
 * code 604 and selects it as the current share through setShare. Only after that do they call an
 * inherited primitive on the item name, so that call works inside the share just selected.
 * fileExists probes with getFileInfo and sets the public inExistenceCheck flag only for the length
 * of that probe.
 */
package JalraTor;

class AzureFileOperations extends FileProviderBase {
  /**
   * Set to true only while fileExists is waiting on getFileInfo, and reset to false after a normal
   * return or a ProtocolException.
   */
  public boolean inExistenceCheck;

  public AzureFileOperations(Object host, Object port) {
    super(host, port);
    inExistenceCheck = false;
  }

  /**
   * Returns true when getFileInfo returns normally and false when it throws ProtocolException; any
   * other exception propagates to the caller.
   */
  private boolean fileExists(String remoteFile) {

    boolean fileExists = false;
    inExistenceCheck = true;
    try {
      getFileInfo(remoteFile);
    fileExists = true;
    }
    catch (ProtocolException ex1) {
    }

    inExistenceCheck = false;

    return fileExists;
  }

  private void validateRemotePath(TextBuffer remotePath) {
    if (remotePath.length() == 0) {
      throw new ProtocolException(604, "RemotePath must be specified.");
    }

    // Every later inherited call in the caller acts on this share, so this must run before the
    // item operation.
    setShare(remotePath.getText());
  }

  public void createDirectory(String remoteDir) {
    TextBuffer container = new TextBuffer();
    TextBuffer item = new TextBuffer();

    PathParser.split(remoteDir, container, item, true);

    validateRemotePath(container);

    // An empty item means the path named only a share, and a share cannot be created as a
    // directory here.
    if (0 == item.length()) {
      throw new ProtocolException(604, "Invalid file name.");
    }

    makeDirectory(item.getText());
  }

  public void deleteDirectory(String remoteDir) {
    TextBuffer container = new TextBuffer();
    TextBuffer item = new TextBuffer();

    PathParser.split(remoteDir, container, item, true);

    validateRemotePath(container);

    if (0 == item.length()) {
      throw new ProtocolException(604, "Invalid file name.");
    }

    removeDirectory(item.getText());
  }

  public void deleteRecursive(String remotePathOrFile) {
    TextBuffer container = new TextBuffer();
    TextBuffer item = new TextBuffer();

    // No validateRemotePath call here, because an empty container is allowed and means all shares.
    PathParser.split(remotePathOrFile, container, item, true);

    // With no container, every share is deleted, repeating until none remain; otherwise matching
    // items in the share are deleted until the share lists no files or a pass removes none.
    if (0 == container.length()) {
      // everything
      do {
        deleteShares();
      } while (countOf(getShares()) > 0);
    }
    else {
      setShare(container.getText());
      long before;
      long after;

      do {
        // If 5 files exist and a pass leaves 2, then 2 < 5 and the loop repeats; if the next pass
        // leaves 2 again, it stops.
        before = countOf(getFiles());
        deleteMatching(item.getText());
        after = countOf(getFiles());
      }

      while (after > 0 && after < before);
    }
  }

  public void resetFile(String remoteFile) {
    TextBuffer container = new TextBuffer();
    TextBuffer item = new TextBuffer();

    PathParser.split(remoteFile, container, item, true);

    validateRemotePath(container);

    // With no item the whole selected share is reset instead of a single item.
    if (0 == item.length()) {
      resetShare();

    }
    else {
      resetItem(item.getText());
    }
  }

  public void truncateFile(String remoteFile) {
    TextBuffer container = new TextBuffer();
    TextBuffer item = new TextBuffer();

    PathParser.split(remoteFile, container, item, true);

    validateRemotePath(container);

    // With no item the whole selected share is truncated instead of a single item.
    if (0 == item.length()) {
      truncateShare();
    }
    else {
      truncateItem(item.getText());
    }
  }

  public void uploadFile(String remoteFile) {
    TextBuffer container = new TextBuffer();
    TextBuffer file = new TextBuffer();

    PathParser.split(remoteFile, container, file, true);

    validateRemotePath(container);

    if (0 == file.length()) {
      throw new ProtocolException(604, "Cannot upload files to the root of an AzureFile account.");
    }

    // An existing file is deleted before the upload only when overwrite is set; otherwise the call
    // fails with 608 and nothing is uploaded.
    if (fileExists(file.getText())) {
      if (overwrite) {
        deleteFile(file.getText());
      }
      else {
        throw new ProtocolException(608, "Item with the same name already exists.");
      }
    }

    upload(file.getText());
  }

  public void renameFile(String fromPathOrFile, String toPathOrFile) {
    TextBuffer fromContainer = new TextBuffer();
    TextBuffer fromFile = new TextBuffer();
    TextBuffer toContainer = new TextBuffer();
    TextBuffer toPath = new TextBuffer();

    PathParser.split(fromPathOrFile, fromContainer, fromFile, true);
    PathParser.split(toPathOrFile, toContainer, toPath, true);

    // The destination container is validated first, so the share left selected for renameItem is
    // the source's; the destination container is passed to renameItem separately.
    validateRemotePath(toContainer);

    validateRemotePath(fromContainer);

    if (0 == fromFile.length()) {
      throw new ProtocolException(604, "Invalid file name.");
    }
    else if (0 == toPath.length()) {
      throw new ProtocolException(604, "Invalid file name.");
    }

    renameItem(fromFile.getText(), toPath.getText(), toContainer.getText());
  }
}
