/*
 * Maps slash-separated remote paths onto the inherited blob client. Each public method splits its
 * path with PathParser.split into a container part, which it sets as the remote path, and a blob
 * or folder part, then makes one client call or runs a paging loop. Listing loops repeat
 * listContainers or listBlobs until the returned marker is empty. Afterwards they reset the prefix
 * and related settings they changed, because those settings stay on the shared client. Folders are
 * handled as blob names ending in '/'.
 */
package JalraTor;

class AzureBlobFileOps extends AzureBlobClient
{
    /**
     * Raised only while exists runs its getBlobProperties call and while deleteFolderContents runs
     * its listing loop, and lowered afterwards.
     */
    public boolean isProbing;
    
    public AzureBlobFileOps(final Object conn, final Object tracker) {
        super(conn, tracker);
        this.isProbing = false;
    }
    
    /**
     * Any ProtocolException from getBlobProperties is read as the blob being absent; ret becomes
     * true only when the call returns normally.
     */
    private boolean exists(final String remoteFile) {
        boolean ret = false;
        this.isProbing = true;
        try {
            this.getBlobProperties(remoteFile);
            ret = true;
        }
        catch (ProtocolException ex) {}
        this.isProbing = false;
        return ret;
    }
    
    /**
     * Every operation except clearDirectory needs a container; an empty container part fails with
     * code 604 before any request is made.
     */
    private void requireRemotePath(final TextBuffer remotePath) {
        if (remotePath.length() == 0) {
            throw new ProtocolException(604, "RemotePath must be specified.");
        }
        this.setRemotePath(remotePath.getValue());
    }
    
    public void deleteFile(final String remoteFile) {
        final TextBuffer remotePath = new TextBuffer();
        final TextBuffer filename = new TextBuffer();
        PathParser.split(remoteFile, remotePath, filename, true);
        this.requireRemotePath(remotePath);
        if (filename.length() == 0) {
            throw new ProtocolException(604, "Invalid file name.");
        }
        this.deleteBlob(filename.getValue(), 0);
    }
    
    public void deleteFolder(final String remoteFolder) {
        final TextBuffer remotePath = new TextBuffer();
        final TextBuffer filename = new TextBuffer();
        PathParser.split(remoteFolder, remotePath, filename, true);
        this.requireRemotePath(remotePath);
        if (filename.length() == 0) {
            throw new ProtocolException(604, "Invalid file name.");
        }
        // Only fetches the blob with getBlob, after the same checks that deleteFile makes.
        this.getBlob(filename.getValue());
    }
    
    public void clearDirectory(final String remoteFolderPath, final boolean recursive) {
        final TextBuffer remotePath = new TextBuffer();
        final TextBuffer folder = new TextBuffer();
        PathParser.split(remoteFolderPath, remotePath, folder, true);
        // With no container in the path, containers are listed page after page until
        // getContainerMarker comes back empty.
        if (remotePath.length() == 0) {
            do {
                this.listContainers();
            } while (this.lengthOf(this.getContainerMarker()) > 0);
        }
        else {
            this.setRemotePath(remotePath.getValue());
            if (!recursive) {
                this.setDelimiter("/");
            }
            if (folder.length() > 0) {
                // A trailing '/' is added so the prefix 'a/b' becomes 'a/b/' and does not also
                // match a sibling such as 'a/bc'.
                if (!folder.endsWith("/")) {
                    folder.append("/");
                }
                this.setPrefix(folder.getValue());
                this.setFilterByPrefix(true);
            }
            try {
                do {
                    this.listBlobs();
                } while (this.lengthOf(this.getBlobMarker()) > 0);
            }
            finally {
                // Resetting in finally keeps a failed page from leaving the shared client
                // filtering later requests.
                this.setDelimiter("");
                this.setPrefix("");
                this.setFilterByPrefix(false);
            }
        }
    }
    
    public void removeDirectory(final String remoteFolder) {
        final TextBuffer remotePath = new TextBuffer();
        final TextBuffer folder = new TextBuffer();
        PathParser.split(remoteFolder, remotePath, folder, true);
        this.requireRemotePath(remotePath);
        // With no folder part, the container itself is created; otherwise a blob named after the
        // folder with a trailing '/' is written.
        if (folder.length() == 0) {
            this.createContainer();
        }
        else {
            if (!folder.endsWith("/")) {
                folder.append("/");
            }
            this.putBlob(folder.getValue(), 0, -1L);
        }
    }
    
    public void deleteFolderContents(final String remoteFolder) {
        final TextBuffer remotePath = new TextBuffer();
        final TextBuffer folder = new TextBuffer();
        PathParser.split(remoteFolder, remotePath, folder, true);
        this.requireRemotePath(remotePath);
        if (folder.length() == 0) {
            this.deleteContainer();
        }
        else {
            if (!folder.endsWith("/")) {
                folder.append("/");
            }
            this.isProbing = true;
            try {
                this.setPrefix(folder.getValue());
                do {
                    this.listBlobs();
                } while (this.lengthOf(this.getBlobMarker()) > 0);
            }
            finally {
                this.isProbing = false;
                this.setPrefix("");
            }
            // Every blob listed under the prefix is deleted except the folder's own name, and that
            // marker blob is removed last, after its contents.
            BlobItem item = null;
            for (int i = 0; i < this.getBlobs().size(); ++i) {
                item = (BlobItem) this.getBlobs().get(i);
                final String itemName = item.getName();
                if (!folder.equalsValue(itemName)) {
                    this.deleteBlob(itemName, 0);
                }
            }
            this.deleteBlob(folder.getValue(), 0);
        }
    }
    
    public void uploadFile(final String remoteFile) {
        final TextBuffer remotePath = new TextBuffer();
        final TextBuffer filename = new TextBuffer();
        PathParser.split(remoteFile, remotePath, filename, true);
        this.requireRemotePath(remotePath);
        if (filename.length() == 0) {
            throw new ProtocolException(604, "Cannot upload files to the root of an AzureBlob account.");
        }
        // The existence probe runs only when overwrite is off, and a match fails with code 608
        // instead of replacing the blob.
        if (!this.overwrite && this.exists(filename.getValue())) {
            throw new ProtocolException(608, "Item with the same name already exists.");
        }
        this.putBlob(filename.getValue(), 0, -1L);
    }
    
    public void renameFile(final String oldPath, final String newPath) {
        final TextBuffer oldRemotePath = new TextBuffer();
        final TextBuffer oldFolder = new TextBuffer();
        final TextBuffer newRemotePath = new TextBuffer();
        final TextBuffer newFolder = new TextBuffer();
        PathParser.split(oldPath, oldRemotePath, oldFolder, true);
        PathParser.split(newPath, newRemotePath, newFolder, true);
        // Both paths need a container; the new path's container is passed to renameBlob along with
        // the old and new blob names.
        this.requireRemotePath(newRemotePath);
        this.requireRemotePath(oldRemotePath);
        if (oldFolder.length() == 0) {
            throw new ProtocolException(604, "Invalid file name.");
        }
        if (newFolder.length() == 0) {
            throw new ProtocolException(604, "Invalid file name.");
        }
        this.renameBlob(oldFolder.getValue(), newFolder.getValue(), newRemotePath.getValue());
    }
}
