package JalraTor;

class PathCachingDriveClient extends DriveClient {
    private ConnectionContext4 listener2;
    public boolean ignoreMissing;
    private StringList names = new StringList();
    private StringList paths = new StringList();

    public PathCachingDriveClient(Object authTokens, Object keyOwner, ConnectionContext4 onTrace) {
        super(authTokens, keyOwner);
        this.listener2 = onTrace;
        this.ignoreMissing = false;
    }

    @Override // JalraTor.HttpToolsBase
    protected void trace(TextBuffer timeText) {
        ConnectionContext4 listener = this.listener2;
        if (listener != null) {
            listener.onTrace(timeText);
        }
    }

    private void resetState() {
        this.names.clear();
        this.paths.clear();
        DriveFile rootFile = new DriveFile();
        fetchResource("root", "id", rootFile);
        this.names.add(rootFile.getId());
        this.paths.add("/");
    }

    private void addPathIfAbsent(String path, String rid) {
        if (this.paths.indexOf(path) < 0) {
            this.paths.add(path);
            this.names.add(rid);
        }
    }

    private void setResourceTrashed(String path, boolean isRecursive) {
        if (isRecursive) {
            int i = 0;
            TextBuffer sb = new TextBuffer();
            while (i < this.paths.size()) {
                sb.set(this.paths.getItem(i));
                if (sb.startsWith(path)) {
                    this.paths.removeAt(i);
                    this.names.removeAt(i);
                    i--;
                }
                i++;
            }
            return;
        }
        int index = this.paths.indexOf(path);
        if (index > -1) {
            this.paths.removeAt(index);
            this.names.removeAt(index);
        }
    }

    private void buildUrl(String path, TextBuffer name) {
        if (textLength(path) == 0) {
            path = "/";
        }
        int index = this.paths.indexOf(path);
        if (index > -1) {
            name.set(this.names.getItem(index));
        }
    }

    // Resolves the id for a path, listing parent folders page by page and caching every child path seen.
    private void resolveEntry(String path, TextBuffer fileId, boolean reset) {
        if (reset || this.paths.size() == 0) {
            resetState();
        }
        buildUrl(path, fileId);
        if (fileId.length() == 0) {
            TextBuffer parentPath = new TextBuffer();
            TextBuffer fileName = new TextBuffer();
            TextBuffer childPath = new TextBuffer();
            PathParser.split(path, parentPath, fileName, false);
            resolveEntry(parentPath.getValue(), fileId, false);
            if (fileId.length() > 0) {
                TextBuffer query = new TextBuffer();
                getExtraQueries().clear();
                query.append('\'');
                query.append(fileId.getValue());
                query.append("' in parents");
                addExtraQuery("q", query.getValue());
                boolean found = false;
                do {
                    listResources();
                    for (int i = 0; i < getResources().size(); i++) {
                        DriveFile file = (DriveFile) getResources().get(i);
                        childPath.set(parentPath.getValue());
                        childPath.append('/');
                        childPath.append(file.getName());
                        addPathIfAbsent(childPath.getValue(), file.getId());
                        if (childPath.equalsText(path)) {
                            fileId.set(file.getId());
                            found = true;
                            break;
                        }
                    }
                } while (textLength(getSearchPageToken()) > 0);
                if (!found) {
                    fileId.clear();
                    TextBuffer message = new TextBuffer();
                    message.set("File not found: ");
                    message.append(path);
                    throw new ProtocolException(604, message.getValue());
                }
            }
        }
    }

    public void setFields(String path) {
        TextBuffer fileId = new TextBuffer();
        resolveEntry(path, fileId, false);
        if (fileId.length() > 0) {
            deleteResource(fileId.getValue());
            setResourceTrashed(path, false);
        }
    }

    public void isSharedDriveType(String path) {
        TextBuffer fileId = new TextBuffer();
        resolveEntry(path, fileId, false);
        if (fileId.length() > 0) {
            downloadFile(fileId.getValue(), "");
        }
    }

    public boolean parseRole(String path) {
        TextBuffer fileId = new TextBuffer();
        try {
            resolveEntry(path, fileId, false);
        } catch (ProtocolException e) {
        }
        return fileId.length() > 0;
    }

    public void parsePermissionType(String path) {
        TextBuffer fileId = new TextBuffer();
        try {
            this.ignoreMissing = true;
            resolveEntry(path, fileId, false);
        } finally {
            this.ignoreMissing = false;
        }
        if (fileId.length() > 0) {
            TextBuffer query = new TextBuffer();
            getExtraQueries().clear();
            query.append('\'');
            query.append(fileId.getValue());
            query.append("' in parents");
            addExtraQuery("q", query.getValue());
            do {
                listResources();
            } while (textLength(getSearchPageToken()) > 0);
        }
    }

    public void exportFile(String path, String name) {
        TextBuffer parentId = new TextBuffer();
        resolveEntry(path, parentId, false);
        if (parentId.length() > 0) {
            DriveFile folder = new DriveFile();
            TextBuffer sb = new TextBuffer();
            fetchResource(createFolder(name, parentId.getValue()), "*", folder);
            sb.set(path);
            sb.append('/');
            sb.append(folder.getName());
            addPathIfAbsent(sb.getValue(), folder.getId());
        }
    }

    public void removeFolder(String path) {
        TextBuffer fileId = new TextBuffer();
        resolveEntry(path, fileId, false);
        if (fileId.length() > 0) {
            deleteResource(fileId.getValue());
            setResourceTrashed(path, true);
        }
    }

    public void renameFile(String path, String newFileName) {
        TextBuffer fileId = new TextBuffer();
        resolveEntry(path, fileId, false);
        if (fileId.length() > 0) {
            DriveFile userInfo = new DriveFile();
            TextBuffer parentId = new TextBuffer();
            TextBuffer sb = new TextBuffer();
            fetchResource(fileId.getValue(), "*", userInfo);
            userInfo.setName(newFileName);
            getResources().clear();
            getResources().add(userInfo);
            updateResource(userInfo.getId());
            setResourceTrashed(path, false);
            PathParser.split(path, parentId, sb, false);
            parentId.append('/');
            parentId.append(userInfo.getName());
            addPathIfAbsent(parentId.getValue(), userInfo.getId());
        }
    }

    public void uploadFile(String path, String fileName) {
        TextBuffer fileId = new TextBuffer();
        setChunkedUpload(true);
        setChunkSize(5242880);
        resolveEntry(path, fileId, false);
        if (fileId.length() > 0) {
            DriveFile userInfo = new DriveFile();
            DriveFile file2 = new DriveFile();
            TextBuffer sb = new TextBuffer();
            getResources().clear();
            userInfo.setId(fileId.getValue());
            getResources().add(userInfo);
            String newFileId = renameResource(fileName, "");
            getResources().clear();
            fetchResource(newFileId, "*", file2);
            sb.set(path);
            sb.append('/');
            sb.append(file2.getName());
            addPathIfAbsent(sb.getValue(), file2.getId());
        }
    }

    public void moveFile(String path, String temporaryName) {
        TextBuffer fileId = new TextBuffer();
        TextBuffer realName = new TextBuffer();
        resolveEntry(path, fileId, false);
        if (fileId.length() > 0) {
            TextBuffer realPath = new TextBuffer();
            TextBuffer realFileName = new TextBuffer();
            PathParser.split(temporaryName, realPath, realFileName, false);
            realPath.format("/%s", new Object[]{realPath.getValue()});
            resolveEntry(realPath.getValue(), realName, false);
            copyResource(fileId.getValue(), realFileName.getValue(), realName.getValue());
        }
    }
}
