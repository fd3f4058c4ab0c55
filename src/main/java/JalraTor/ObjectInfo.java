/*
 * Holds the metadata of one stored object as two flags, a size and eight text fields kept in
 * TextBuffer objects. Setters write into the existing buffers, and reset clears them in place, so
 * each buffer lasts as long as its ObjectInfo. Getters read each buffer's current value.
 */
package JalraTor;

/**
 * An object of an object store bucket: its key, ETag, size, dates, owner, upload and version.
 */
public class ObjectInfo implements Cloneable {
  public ObjectInfo() {
    reset();
  }

  /**
   * The storage class is not a constructor argument. It stays cleared until setStorageClass is called.
   */
  public ObjectInfo(String name, String eTag, long size, String lastModified, String ownerDisplayName,
      String ownerId, String uploadId, String versionId) {
    reset();
    setName(name);
    setETag(eTag);
    setSize(size);
    setLastModified(lastModified);
    setOwnerDisplayName(ownerDisplayName);
    setOwnerId(ownerId);
    setUploadId(uploadId);
    setVersionId(versionId);
  }

  /**
   * Restores the defaults: not a delete marker, latest, size 0, and every text field cleared. Both
   * constructors call this first, so fields they do not set keep these values.
   */
  public void reset() {
    deleteMarker = false;
    latest = true;
    size = 0L;
    // Buffers are cleared rather than replaced, so the same buffer objects are kept.
    ownerDisplayName.clear();
    eTag.clear();
    name.clear();
    uploadId.clear();
    ownerId.clear();
    lastModified.clear();
    versionId.clear();
    storageClass.clear();
  }

  public boolean isDeleteMarker() {
    return deleteMarker;
  }

  public void setDeleteMarker(boolean value) {
    deleteMarker = value;
  }

  public String getOwnerDisplayName() {
    return ownerDisplayName.getValue();
  }

  public void setOwnerDisplayName(String value) {
    ownerDisplayName.setValue(value);
  }

  public String getETag() {
    return eTag.getValue();
  }

  public void setETag(String value) {
    eTag.setValue(value);
  }

  public boolean isLatest() {
    return latest;
  }

  public void setLatest(boolean value) {
    latest = value;
  }

  public String getName() {
    return name.getValue();
  }

  public void setName(String value) {
    name.setValue(value);
  }

  public String getUploadId() {
    return uploadId.getValue();
  }

  public void setUploadId(String value) {
    uploadId.setValue(value);
  }

  public String getOwnerId() {
    return ownerId.getValue();
  }

  public void setOwnerId(String value) {
    ownerId.setValue(value);
  }

  public long getSize() {
    return size;
  }

  public void setSize(long value) {
    // The size is stored as given, with no range check, so a negative value is kept.
    size = value;
  }

  public String getLastModified() {
    return lastModified.getValue();
  }

  public void setLastModified(String value) {
    lastModified.setValue(value);
  }

  public String getVersionId() {
    return versionId.getValue();
  }

  public void setVersionId(String value) {
    versionId.setValue(value);
  }

  public String getStorageClass() {
    return storageClass.getValue();
  }

  public void setStorageClass(String value) {
    storageClass.setValue(value);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }

  /**
   * Each text field owns one buffer from construction; reset and the setters work on it in place
   * and never reassign it.
   */
  private TextBuffer ownerDisplayName = new TextBuffer();
  private TextBuffer eTag = new TextBuffer();
  private boolean deleteMarker;
  private boolean latest;
  private TextBuffer name = new TextBuffer();
  private TextBuffer uploadId = new TextBuffer();
  private TextBuffer ownerId = new TextBuffer();
  private long size;
  private TextBuffer lastModified = new TextBuffer();
  private TextBuffer versionId = new TextBuffer();
  private TextBuffer storageClass = new TextBuffer();
}
