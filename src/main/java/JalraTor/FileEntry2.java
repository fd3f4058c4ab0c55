/*
 * Holds one file listing entry: its directory, name, owner, path, link target and a bit field of
 * permissions, with an optional server used to check existence. The permission helpers each test
 * one bit of the field, and the two permission methods turn those bits into fixed Unix-style mode
 * strings.
 */
package JalraTor;

public class FileEntry2 {
    private String directory = "";
    private String name = "";
    private String owner = "";
    private String path = "";
    private String target = "";
    private int flags;
    private FtpServer resolver;

    public FileEntry2() {
        // 65535 sets all sixteen low bits, so every permission test passes until other flags are
        // given.
        this.flags = 65535;
        this.resolver = null;
    }

    /**
     * @param directory 父路径。
     * @param name 文件的名称。
     * @param owner 文件的主人。
     * @param path 路径。
     * @param flags 权限状态。
     */
    public FileEntry2(String directory, String name, String owner, String path, int flags) {
        this.flags = 65535;
        this.resolver = null;
        this.directory = directory;
        this.name = name;
        this.owner = owner;
        this.path = path;
        this.flags = flags;
        this.target = "";
    }

    public String getDirectory() {
        return this.directory;
    }

    public String getName() {
        return this.name;
    }

    public String getOwner() {
        return this.owner;
    }

    /**
     * 路径为空时返回 "/"。
     */
    public String getPath() {
        return ByteUtil.isEmpty(this.path) ? "/" : this.path;
    }

    public String getTarget() {
        return this.target;
    }

    public int getFlags() {
        return this.flags;
    }

    public String getParentPath() {
        return this.directory;
    }

    public boolean exists() {
        // False until setResolver has given a server; after that it depends on the server finding
        // a connection for this entry.
        return this.resolver != null && this.resolver.findConnectionForUser(this) != null;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public FileEntry2 copy() {
        // The copy shares the same server reference and takes over the target, which the
        // constructor would otherwise reset to empty.
        FileEntry2 fileEntry = new FileEntry2(this.directory, this.name, this.owner, this.path, this.flags);
        fileEntry.target = this.target;
        fileEntry.resolver = this.resolver;
        return fileEntry;
    }

    public boolean canOwnerRead() {
        return (this.flags & 1) == 1;
    }

    public boolean canOwnerWrite() {
        return (this.flags & 2) == 2;
    }

    public boolean canOthersRead() {
        return (this.flags & 256) == 256;
    }

    public boolean canOthersWrite() {
        return (this.flags & 512) == 512;
    }

    public boolean canOthersExecute() {
        return (this.flags & 1024) == 1024;
    }

    public String getFilePermissions() {
        // Any of the three others bits gives "-rw-r--r--"; none gives "-r--r--r--", e.g. flags 1
        // alone.
        return !this.canOthersRead() && !this.canOthersExecute() && !this.canOthersWrite() ? "-r--r--r--" : "-rw-r--r--";
    }

    public String getDirectoryPermissions() {
        // Uses the owner bits instead: flags 0 gives "dr-xr-xr-x", and flags 1 or 2 give
        // "drwxr-xr-x".
        return !this.canOwnerRead() && !this.canOwnerWrite() ? "dr-xr-xr-x" : "drwxr-xr-x";
    }

    public void setResolver(FtpServer server) {
        this.resolver = server;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
}
