/*
 * Maps file-system style operations onto a bucket-and-object storage client. Each method splits
 * the remote path with PathParser into a container part and an entry, sets the container as the
 * bucket, then puts, deletes, lists or moves objects through the inherited client calls. Folders
 * are objects whose names end in "/", so folder methods add the slash before acting. Listing loops
 * call listObjects until the continuation token is empty and then reset the client's listing
 * settings for later calls.
 */
package JalraTor;

class LinodeFileProvider extends LinodeStorageClient {

  private ConnectionContext4 provider;

  public LinodeFileProvider(Object actor, Object func, ConnectionContext4 provider) {
    super(actor, func);
    this.provider = provider;
  }

  /**
   * Existence is probed by fetching the object's info; a ProtocolException or DriverException2 is
   * read as "not there", and any other exception propagates.
   */
  private boolean itemExists(String fileName) {
    try {
      getObjectInfo(fileName);
      return true;
    } catch(ProtocolException | DriverException2 e) {
    }
    return false;
  }

  /**
   * An empty container part of the path is rejected with code 604 before the path is set on the
   * client.
   */
  private void requireRemotePath(TextBuffer remotePath) {
    if(remotePath.length() == 0)
      throw new ProtocolException(604, "RemotePath must be specified.");
    setBucket(remotePath.getValue());
  }

  /**
   * Example: if the split yields container "docs" and entry "reports", the object "reports/" is
   * put into bucket "docs".
   */
  public void createFolder(String remotePath) {
    TextBuffer path = new TextBuffer();
    TextBuffer entry = new TextBuffer();
    PathParser.split(remotePath, path, entry, true);
    requireRemotePath(path);
    if(!entry.endsWith("/")){
      entry.append("/");
    }
    String folderName = entry.getValue();
    putObject(folderName);
  }

  public void removeFolder(String remotePath) {
    TextBuffer path = new TextBuffer();
    TextBuffer entry = new TextBuffer();
    PathParser.split(remotePath, path, entry, true);
    requireRemotePath(path);
    if(!entry.endsWith("/")){
      entry.append("/");
    }
    String folderName = entry.getValue();
    deleteObject(folderName);
  }

  /**
   * With no container part, checkBuckets is called instead of listing. A non-recursive listing
   * uses "/" as the delimiter. A non-empty entry becomes the prefix with a trailing slash and
   * turns on recursive listing. The finally block resets the delimiter, prefix, token and
   * recursive flag even if a page fails.
   */
  public void downloadFolder(String remotePath, boolean recursive) {
    TextBuffer path = new TextBuffer();
    TextBuffer entry = new TextBuffer();
    PathParser.split(remotePath, path, entry, true);
    if(path.length() == 0) {
      checkBuckets();
    } else {
      setBucket(path.getValue());
      if(!recursive) {
        setDelimiter("/");
      }
      if(entry.length() > 0) {
        if(!entry.endsWith("/")){
          entry.append("/");
        }
        setPrefix(entry.getValue());
        setRecursive(true);
      }
      try{
        do {
          listObjects();
        } while(lengthOf(getContinuationToken()) > 0);
      } finally {
        setDelimiter("");
        setPrefix("");
        setContinuationToken("");
        setRecursive(false);
      }
    }
  }

  public void deleteFile(String remotePath) {
    TextBuffer path = new TextBuffer();
    TextBuffer entry = new TextBuffer();
    PathParser.split(remotePath, path, entry, true);
    requireRemotePath(path);
    // An empty entry means the path names the bucket itself, so the bucket is deleted rather than
    // an object.
    if(entry.length() == 0) {
      deleteBucket();
    } else {
      String fileName = entry.getValue();
      deleteObject(fileName);
    }
  }

  public void deleteTree(String remotePath) {
    TextBuffer path = new TextBuffer();
    TextBuffer entry = new TextBuffer();
    PathParser.split(remotePath, path, entry, true);
    requireRemotePath(path);
    // For a bare bucket path, every listed object is deleted page by page until no continuation
    // token remains, and only then is the bucket deleted; otherwise only the folder's marker
    // object is removed.
    if(entry.length() == 0) {
      try {
        do {
          listObjects();
          for(int i = 0; i < getObjectList().size(); i++) {
            ObjectInfo directory = (ObjectInfo) getObjectList().get(i);
            deleteObject(directory.getName());
          }
        } while(lengthOf(getContinuationToken()) > 0);
      } finally {
        setContinuationToken("");
      }
      deleteBucket();
    } else {
      if(!entry.endsWith("/")){
        entry.append("/");
      }
      String folderName = entry.getValue();
      deleteObject(folderName);
    }
  }

  public void renameFile(String remotePath, String newName) {
    throw new ProtocolException(601, "RenameFile is not supported for Linode.");
  }

  public void createFile(String remotePath, boolean overwrite) {
    TextBuffer path = new TextBuffer();
    TextBuffer entry = new TextBuffer();
    PathParser.split(remotePath, path, entry, true);
    requireRemotePath(path);
    String fileName = entry.getValue();
    // Without overwrite, an existing object raises code 608; the check and the put are separate
    // calls.
    if((!overwrite) && itemExists(fileName)) {
      throw new ProtocolException(608, "Item with the same name already exists.");
    }
    putObject(fileName);
  }

  /**
   * requireRemotePath also sets the bucket, so checking the source last leaves the source
   * container as the client's bucket, while the destination container goes to moveObject as an
   * argument; a missing destination is reported first.
   */
  public void moveFile(String sourceRemotePath, String destRemotePath) {
    TextBuffer srcPath = new TextBuffer();
    TextBuffer srcEntry = new TextBuffer();
    TextBuffer dstPath = new TextBuffer();
    TextBuffer dstEntry = new TextBuffer();
    PathParser.split(sourceRemotePath, srcPath, srcEntry, true);
    PathParser.split(destRemotePath, dstPath, dstEntry, true);
    requireRemotePath(dstPath);
    requireRemotePath(srcPath);
    String srcFileName = srcEntry.getValue();
    String dstFileName = dstEntry.getValue();
    String dstFolderName = dstPath.getValue();
    moveObject(srcFileName, dstFolderName, dstFileName);
  }

}
