/*
 * Holds the status fields of one HDFS file or directory entry: times, sizes, child count,
 * replication, a type code and six text fields. Text setters write into this object's own buffers,
 * so an instance can be reset and refilled. copyFrom transfers every field value, while
 * setPathUnder builds the full path from a directory and the stored suffix.
 */
package JalraTor;

/**
 * Mutable WebHDFS file status; text fields live in reusable buffers, so reset clears them in
 * place instead of replacing them.
 */
public class HdfsFileStatus implements Cloneable {

    private long accessTime;

    private long blockSize;

    private long childCount;

    private TextBuffer group = new TextBuffer();

    private long modificationTime;

    private TextBuffer pathSuffix = new TextBuffer();

    private TextBuffer owner = new TextBuffer();

    private TextBuffer path = new TextBuffer();

    private TextBuffer permission = new TextBuffer();

    private int replication;

    private long length;

    private TextBuffer symlink = new TextBuffer();

    private int fileType;

    public HdfsFileStatus() {
        // Starts every numeric field at zero and every text buffer empty.
        reset();
    }

    public void reset() {
        accessTime = 0;
        blockSize = 0;
        childCount = 0;
        modificationTime = 0L;
        replication = 0;
        length = 0L;
        fileType = 0;
        group.clear();
        pathSuffix.clear();
        owner.clear();
        path.clear();
        permission.clear();
        symlink.clear();
    }

    public long getAccessTime() {
        return accessTime;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public long getChildCount() {
        return childCount;
    }

    public void setChildCount(long childCount) {
        this.childCount = childCount;
    }

    /**
     * Text getters return a String, not the buffer, so a caller can't change the stored value
     * through the result.
     */
    public String getGroup() {
        return group.getValue();
    }

    public void setGroup(String value) {
        group.setValue(value);
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public String getPathSuffix() {
        return pathSuffix.getValue();
    }

    public void setPathSuffix(String value) {
        pathSuffix.setValue(value);
    }

    public String getOwner() {
        return owner.getValue();
    }

    public void setOwner(String value) {
        owner.setValue(value);
    }

    public String getPath() {
        return path.getValue();
    }

    public void setPath(String value) {
        path.setValue(value);
    }

    public String getPermission() {
        return permission.getValue();
    }

    public void setPermission(String value) {
        permission.setValue(value);
    }

    public int getReplication() {
        return replication;
    }

    public void setReplication(int replication) {
        this.replication = replication;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getSymlink() {
        return symlink.getValue();
    }

    public void setSymlink(String value) {
        symlink.setValue(value);
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    // Only applied when a path suffix is set; the suffix is appended to the given directory.
    void setPathUnder(String directory) {
        if (pathSuffix.length() == 0) {
            return;
        }
        // The old path is overwritten and no separator is added: directory "/data/" with suffix
        // "a.txt" gives "/data/a.txt", but "/data" gives "/dataa.txt".
        path.setValue(directory);
        path.append(pathSuffix.getValue());
    }

    /**
     * Object.clone copies fields one by one, so a clone shares the same TextBuffer objects with
     * its source and a text setter on either changes both. copyFrom writes into separate buffers
     * instead.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Copies through getters and setters, so each text value lands in this object's existing
     * buffers and the two objects stay independent afterwards. Path and suffix are copied as
     * stored; setPathUnder is not applied.
     */
    public void copyFrom(HdfsFileStatus source) {
        this.setAccessTime(source.getAccessTime());
        this.setBlockSize(source.getBlockSize());
        this.setChildCount(source.getChildCount());
        this.setGroup(source.getGroup());
        this.setModificationTime(source.getModificationTime());
        this.setPathSuffix(source.getPathSuffix());
        this.setOwner(source.getOwner());
        this.setPath(source.getPath());
        this.setPermission(source.getPermission());
        this.setReplication(source.getReplication());
        this.setLength(source.getLength());
        this.setSymlink(source.getSymlink());
        this.setFileType(source.getFileType());
    }
}
