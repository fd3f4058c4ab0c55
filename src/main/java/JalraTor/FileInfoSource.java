package JalraTor;

/**
 * Supplies the columns of a directory listing that the file system does not give: the mode text
 * of files and of directories, and the owner and group names.
 */
interface FileInfoSource {
    String getFileMode();

    String getDirMode();

    String getOwner();

    String getOwnerGroup();
}
