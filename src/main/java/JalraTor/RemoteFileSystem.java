/*
 * Keeps a path-to-id cache for a remote folder tree and resolves paths against it, listing folders
 * through the base connection when a path is missing. names and values are parallel lists seeded
 * with the root "/", so one index pairs a path with its id. Each public operation first resolves
 * its path to an id with resolveFile and then calls a base-connection operation with that id. Some
 * operations then update the cache: adding entries after a create or copy, and removing or
 * replacing them after a delete or rename.
 */
package JalraTor;

class RemoteFileSystem extends BoxConnection {

    /**
     * Ids, at the same index as their paths in names.
     */
    private StringList values = new StringList();
    private StringList names = new StringList();

    /**
     * Public flag that parseAccess sets only while it looks up a path; its finally block resets it
     * even when the lookup throws.
     */
    public boolean lookupOnly = false;

    public RemoteFileSystem(Object eventSink, Object configSettings) {
        super(eventSink, configSettings);
    }

    /**
     * Initialize the resource index with the root folder.
     */
    private void initState() {
        // Clears both lists together so their indexes stay paired, then seeds the root path with
        // its fixed id.
        names.clear();
        values.clear();
        names.add("/");
        values.add("d:0");
    }

    private void addCacheEntry(String name, String id) {
        // A path already cached keeps its first id, and the new one is ignored.
        if (names.indexOf(name) < 0)  {
             names.add( name );
             values.add(id);
        }
    }

    /**
     * Removes cache entries for a path. In recursive mode it removes every entry whose text starts
     * with filePath, the path itself included; otherwise it removes only the exact entry.
     */
    private void buildId(String filePath, boolean recursive) {
        if (recursive) {
            int index;
            TextBuffer buffer = new TextBuffer();
            for (index = 0; index < names.size(); index++) {
                buffer.set(names.getItem(index));
                if (buffer.startsWith(filePath)) {
                    // Both lists lose the same index, and index-- makes the next pass re-read this
                    // slot, which now holds the following entry.
                    names.removeAt(index);
                    values.removeAt(index);
                    index--;
                }
            }
        } else {
            int pos = names.indexOf(filePath);
            if (pos > -1) {
                names.removeAt(pos);
                values.removeAt(pos);
            }
        }
    }

    private void appendQuery(String parentId, TextBuffer filePath) {
        // An empty path stands for the root, so "" finds "/".
        if (getLength(parentId) == 0) {
            parentId = "/";
        }


        int position = names.indexOf(parentId);
        // On a miss filePath is left untouched; callers pass an empty buffer, so an empty result
        // means not cached.
        if (position > -1) {
            filePath.set(values.getItem(position));
        }
    }

    /**
     * resolves a path to its ID value.
     */
    private void resolveFile(String fullPath, TextBuffer filePath, boolean resetCache) {
        // The cache is rebuilt from the root only when asked or when it is empty.
        if (resetCache || names.size() == 0) {
            initState();
        }

        appendQuery(fullPath, filePath);
        if (filePath.length() == 0) {
            TextBuffer parentPath = new TextBuffer();
            TextBuffer folderName = new TextBuffer();
            TextBuffer name = new TextBuffer();

            // On a miss the parent is resolved first, recursively, so each missing folder on the
            // way down is listed and cached before its child is searched.
            PathParser.split(fullPath, parentPath, folderName, false);
            resolveFile(parentPath.getText(), filePath, false);
            if (filePath.length() > 0) {
                boolean found = false;
                do {
                    RequestSettings resource;
                    int i;
                    // filePath still holds the parent id here, because it changes only on a match,
                    // so every page lists the same folder.
                    listTrashItems(filePath.getText());
                    for (i = 0; i < getResources().size(); i++) {
                        resource = (RequestSettings) getResources().get(i);
                        name.set(parentPath.getText());
                        name.appendChar('/');
                        name.append(resource.getRedirectUri());
                        // Example: if the parent splits off as "/docs" and a listed item's
                        // getRedirectUri is "a.txt", the cached path is "/docs/a.txt". Children
                        // seen before the match are cached; later ones on that page are not.
                        addCacheEntry(name.getText(), resource.getToken());
                        if (name.isEqualTo(fullPath)) {
                            found = true;
                            filePath.set(resource.getToken());
                            break;
                        }
                    }
                } while (!found && getLength(getNextMarker()) > 0);
                // After the last page with no match, the buffer is cleared and error 604 is
                // thrown.
                if (!found) {
                    filePath.clear();
                    TextBuffer errorText = new TextBuffer();
                    errorText.set("File not found: ");
                    errorText.append(fullPath);
                    throw new ProtocolException(604, errorText.getText());
                }
            }
        }
    }

    public void findResourceById(String fullPath) {
        TextBuffer filePath = new TextBuffer();
        resolveFile(fullPath, filePath, false);
        if (filePath.length() > 0) {
            // Deletes by id, then drops only the exact path from the cache.
            deleteResource(filePath.getText());
            buildId(fullPath, false);
        }
    }

    public void parseRole(String fullPath) {
        TextBuffer filePath = new TextBuffer();
        resolveFile(fullPath, filePath, false);
        if (filePath.length() > 0) {
            downloadFile(filePath.getText());
        }
    }

    public boolean parseStatus(String fullPath) {
        TextBuffer filePath = new TextBuffer();
        try {
            resolveFile(fullPath, filePath, false);
        } catch (ProtocolException ex) {
            // The lookup error is swallowed only when a status line exists and its code is 404 or
            // 200; any other case, including an empty status line, rethrows.
            if (getLength(getStatusLine()) == 0
                || (compareCase(getStatusCode(getStatusLine()), "404") != 0
                    && compareCase(getStatusCode(getStatusLine()), "200") != 0)) {
                throw(ex);
            }
        }
        // After the 604 error filePath has been cleared, so in that case this returns false.
        return filePath.length() > 0;
    }

    public void parseAccess(String fullPath) {
        TextBuffer filePath = new TextBuffer();
        try {
        lookupOnly = true;
            resolveFile(fullPath, filePath, false);
        } finally {
        lookupOnly = false;
        }
        if (filePath.length() > 0) {
            // Lists every page of the resolved folder.
            do {
                listTrashItems(filePath.getText());
            } while (getLength(getNextMarker()) > 0);
        }
    }

    public void startUploadSession(String fullPath, String newName) {
        TextBuffer filePath = new TextBuffer();
        resolveFile(fullPath, filePath, false);
        if (filePath.length() > 0) {
            RequestSettings resource = new RequestSettings();
            TextBuffer encodedPath = new TextBuffer();

            // fullPath is the parent folder; the created folder's getRedirectUri is appended to it
            // to form the cached path.
            fetchResource(createFolder(newName, filePath.getText()), resource);
            encodedPath.set(fullPath);
            encodedPath.appendChar('/');
            encodedPath.append(resource.getRedirectUri());
            addCacheEntry(encodedPath.getText(), resource.getToken());
        }
    }

    public void parseSyncState(String fullPath) {
        TextBuffer filePath = new TextBuffer();
        resolveFile(fullPath, filePath, false);
        if (filePath.length() > 0) {
            deleteResource(filePath.getText());
            // The recursive drop also removes cached entries below the deleted path.
            buildId(fullPath, true);
        }
    }

    public void getFileSize(String fullPath, String newFileId ) {
        TextBuffer filePath = new TextBuffer();
        resolveFile(fullPath, filePath, false);
        if (filePath.length() > 0) {
            RequestSettings resource = new RequestSettings();
            TextBuffer encodedPath = new TextBuffer();
            TextBuffer folderName = new TextBuffer();

            fetchResource(filePath.getText(), resource);
            // The resource is renamed to newFileId, made the only entry in the resource list, then
            // refreshed by its token.
            resource.setRedirectUri(newFileId);
            getResources().clear();
            getResources().add(resource);
            refreshResource(resource.getToken());
            // The old path leaves the cache, and the new path under the same parent enters it with
            // the same token.
            buildId(fullPath, false);
            PathParser.split(fullPath, encodedPath, folderName, false);

            encodedPath.appendChar('/');
            encodedPath.append(resource.getRedirectUri());

            addCacheEntry( encodedPath.getText(), resource.getToken());

        }
    }

    public void copyFile(String fullPath, String newPath) {
        TextBuffer sourcePath = new TextBuffer();
        resolveFile(fullPath, sourcePath, false);
        if (sourcePath.length() > 0 ) {

            TextBuffer addr = new TextBuffer();
            // The new copy's id is cached at fullPath + "/" + newPath, so fullPath acts as the
            // parent folder.
            String rootId = createFileByName( newPath, sourcePath.getText());

            addr.set(fullPath);
            addr.append("/");
            addr.append(newPath);
            addCacheEntry(addr.getText(), rootId);

        }
    }

    public void isFolderId(String folderId) {
         TextBuffer filePath = new TextBuffer();
        resolveFile(folderId, filePath, false);
        if (filePath.length() > 0) {
             RequestSettings resource = new RequestSettings();


            // Same fetch-and-refresh as getFileSize, but without renaming or cache changes.
            fetchResource(filePath.getText(), resource);
            getResources().clear();
            getResources().add(resource);
            refreshResource(filePath.getText());
        }
    }

    public void moveFile(String filePath, String newPath) {
         TextBuffer sourcePath = new TextBuffer();
         TextBuffer newRoot = new TextBuffer();

        resolveFile(filePath, sourcePath, false);
        if (sourcePath.length() > 0) {

            TextBuffer encodedPath = new TextBuffer();
            TextBuffer newPathStart = new TextBuffer();
            // newPath is split into parent and name, and the parent gets a leading "/" before it
            // is resolved to the destination folder id.
            PathParser.split(newPath, encodedPath, newPathStart, false);
            encodedPath.format("/%s", new Object[]{encodedPath.getText()});

            resolveFile(encodedPath.getText(), newRoot, false);
             // The source id, the destination folder id and the new name go to updateFile.
             updateFile(sourcePath.getText(), newRoot.getText(), newPathStart.getText());

        }
    }
}
