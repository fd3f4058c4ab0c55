/*
 * Maps file-system style path operations onto the bucket and object calls of StorageClient. Each
 * public method splits its path with PathParser.split into a bucket part and an object key,
 * validates the bucket and makes it the client's current bucket, then issues one object or bucket
 * call. deleteContents also changes the client's shared listing settings (delimiter, prefix,
 * continuation token, recursion) and resets them in a finally block, so later listings start from
 * defaults.
 */
package JalraTor;

/**
 * Implementation of the FileSystem for the IBMStorage
 *
 */
class IbmStorageFileSystem extends StorageClient {
    private ConnectionContext4 connector;

    /**
     * Creates a new instance where the FileSystem uses the given Connector.
     *
     * @param connector The Connector used for communication.
     */
    public IbmStorageFileSystem(Object outStream, Object inStream, ConnectionContext4 connector) {
        super(outStream, inStream);
        this.connector = connector;
    }

    /**
     * Test whether an item with the specified path exists.
     *
     * @param path Path to the item.
     * @return {@code true} if an item with the specified path exists; otherwise {@code false}.
     */
    private boolean itemExists(String path) {
        // Either exception type from the lookup is read as absence, so uploadFile's overwrite
        // check treats a failed lookup as a missing item.
        try {
            // The lookup throws if the item does not exist
            getObjectInfo(path);
            return true;
        } catch (ProtocolException | DriverException2 ex) {
            return false;
        }
    }

    /**
     * Rejects an empty bucket part with error 604 before any request, then sets it as the current
     * bucket; the object calls that follow act on that bucket, so this must run first.
     */
    private void validatePath(TextBuffer remotePath) {
        if (remotePath.length() == 0) {
            throw new ProtocolException(604, "RemotePath must be specified.");
        }
        setBucket(remotePath.getText());
        return;
    }

    public void createFolder(String folderPath) {
        TextBuffer remotePath = new TextBuffer();
        TextBuffer parentFolderName = new TextBuffer();

        PathParser.split(folderPath, remotePath, parentFolderName, true);

        validatePath(remotePath);

        // An empty key means the path names only a bucket, so the bucket itself is created;
        // otherwise the folder is stored as an object whose key ends in '/', e.g. key docs becomes
        // docs/.
        if (parentFolderName.length() == 0) {
            createBucket();
        } else {
            if (!parentFolderName.endsWith("/")) {
                parentFolderName.append("/");
            }
            putObject(parentFolderName.getText());
        }
    }

    public void deleteFolder(String folderPath) {
        TextBuffer remotePath = new TextBuffer();
        TextBuffer folderName = new TextBuffer();

        PathParser.split(folderPath, remotePath, folderName, true);

        validatePath(remotePath);

        deleteObject(folderName.getText());
    }

    public void deleteContents(String folderPath, boolean deleteRoot) {
        TextBuffer remotePath = new TextBuffer();
        TextBuffer folderName = new TextBuffer();

        PathParser.split(folderPath, remotePath, folderName, true);
        // With no bucket part every bucket is cleared, and deleteRoot plays no part in that
        // branch.
        if (remotePath.length() == 0) {
            // No bucket name passed in
            clearAllBuckets();
        } else { // Path passed in.
            setBucket(remotePath.getText());

            // When deleteRoot is false the listing uses a '/' delimiter; recursion is switched on
            // only when a folder key is given below.
            if (!deleteRoot) {
                setDelimiter("/");
            }

            if (folderName.length() > 0) {
                if (!folderName.endsWith("/")) {
                    folderName.append("/");
                }
                setPrefix(folderName.getText());
                setRecursive(true);
            }

            // Keep listing while a continuation marker is returned.
            try {
                // Each pass lists one page into getObjectList and deletes every object in it; a
                // non-empty continuation token means more pages remain.
                do {
                    listObjects();
                    for (int i = 0; i < getObjectList().size(); i++) {
                        deleteObject(((ObjectInfo) getObjectList().get(i)).getName());
                    }
                } while (lengthOf(getContinuationToken()) > 0);
            } finally {
                // Reset the listing settings.
                setDelimiter("");
                setPrefix("");
                setContinuationToken("");
                setRecursive(false);
            }
        }

        return;
    }

    public void deleteFile(String filePath) {
        TextBuffer remotePath = new TextBuffer();
        TextBuffer folderName = new TextBuffer();

        PathParser.split(filePath, remotePath, folderName, true);

        validatePath(remotePath);

        deleteObject(folderName.getText());
    }


    public void deleteChildren(String folderPath) {
        TextBuffer remotePath = new TextBuffer();
        TextBuffer folderName = new TextBuffer();

        PathParser.split(folderPath, remotePath, folderName, true);

        validatePath(remotePath);

        // With no key, only the objects from a single listObjects call are deleted before the
        // bucket itself; no continuation token is followed here.
        if (folderName.length() == 0) {
            listObjects();
            for (int i = 0; i < getObjectList().size(); i++) {
                deleteObject(((ObjectInfo) getObjectList().get(i)).getName());
            }
            deleteBucket();
        } else {
            // With a key, only the folder object itself, its key ending in '/', is deleted.
            if (!folderName.endsWith("/")) {
                folderName.append("/");
            }
            deleteObject(folderName.getText());
        }
    }

    public void renameFile(String sourceFilePath, String targetFilePath) {
        throw new ProtocolException(601, "RenameFile is not supported for IBMStorage.");
    }


    public void uploadFile(String remoteFilePath, boolean overwrite) {
        TextBuffer remotePath = new TextBuffer();
        TextBuffer folderName = new TextBuffer();

        PathParser.split(remoteFilePath, remotePath, folderName, true);

        validatePath(remotePath);

        // Without overwrite, an existing key fails with 608 before the upload; with overwrite the
        // lookup is skipped.
        if (!overwrite && itemExists(folderName.getText())) {
            throw new ProtocolException(608, "Item with the same name already exists.");
        }

        putObject(folderName.getText());
    }

    public void copyFile(String sourcePath, String targetPath) {
        TextBuffer sourceRemotePath = new TextBuffer();
        TextBuffer sourceFolder = new TextBuffer();
        TextBuffer targetRemotePath = new TextBuffer();
        TextBuffer targetFolder = new TextBuffer();

        PathParser.split(sourcePath, sourceRemotePath, sourceFolder, true);
        PathParser.split(targetPath, targetRemotePath, targetFolder, true);

        // Because validatePath sets the current bucket, the source bucket is the one left set when
        // copyObject runs, while the target bucket and key are passed explicitly.
        validatePath(targetRemotePath);
        validatePath(sourceRemotePath);

        copyObject(sourceFolder.getText(), targetRemotePath.getText(), targetFolder.getText());
    }
}
