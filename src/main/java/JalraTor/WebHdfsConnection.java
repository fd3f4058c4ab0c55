/*
 * Drives the WebHDFS REST interface over the inherited HTTP transport. Each public operation turns
 * a path into basePath plus the URL-encoded path and an op query parameter, sends it through
 * executeRequest, and reads the JSON reply through the inherited path reader (setPath, getText,
 * getLong). Directory listings are parsed into HdfsFileStatus objects and kept in fileStatuses as
 * a cache that downloadFile consults before asking the server. Each one is also forwarded through
 * onFileStatus to the listener taken from the constructor's format argument. Uploads take two
 * requests: initiateRedirect asks with noredirect=true for a data-node Location, then writeData
 * sends the body there while writing keeps buildUrl from adding query parameters. The
 * AuthMechanism, user name, password and token setters re-map credentials onto the base class
 * through applyAuthMechanism.
 */
package JalraTor;

import java.util.Vector;

/**
 * Provides a connection to WebHDFS.
 */
public class WebHdfsConnection extends HttpTransport implements EncryptionEventListener 
{
    /**
     * Ranges from 0 to 5, checked in setAuthMechanism; applyAuthMechanism maps it to a base-class
     * mode.
     */
    private int authMechanism;
    /**
     * Byte count sent as the OPEN length parameter; -1 omits it.
     */
    private long length;
    private boolean recursiveDelete;
    /**
     * Set by writeData just before the data request and cleared in finishRequest; while set,
     * buildUrl uses the URL as given.
     */
    private boolean writing;
    /**
     * Marks writeData's span so executeRequest's cleanup skips beginUpload.
     */
    private boolean inRequest;
    private EncryptionEventListener listener = null;

    private TextBuffer permission = new TextBuffer();
    private TextBuffer token = new TextBuffer();
    private TextBuffer password = new TextBuffer();
    private TextBuffer basePath = new TextBuffer();
    /**
     * Shared output buffer for makeDirectory, createFile and the HomeDir property.
     */
    private TextBuffer resultPath = new TextBuffer();
    private TextBuffer userName = new TextBuffer();
    private BinaryBuffer responseBody = new BinaryBuffer();
    private Vector customHeaders = new Vector();
    private SessionContext session = new SessionContext();
    /**
     * HdfsFileStatus entries from the last listDirectory; fetchFileStatus looks here before
     * querying the server.
     */
    private Vector fileStatuses = new Vector();
    
    public WebHdfsConnection(Object format, Object preferredFormat) 
    {
        super(format, preferredFormat);
        
        // Status callbacks are forwarded only when the format object also implements
        // EncryptionEventListener.
        if (format instanceof EncryptionEventListener)
            this.listener = (EncryptionEventListener)format;

		resetState();
    }

    private void resetState() 
    {
		writing = false;

		this.authMechanism = 0;
        this.length = -1;
		this.recursiveDelete = true;

		// Mode 3 is the one applyAuthMechanism picks for mechanism 0, keeping the base class in
		// step with the reset value.
		super.setMode(3);

		this.permission.clear();
        this.session.reset();
		this.token.clear();
		this.password.clear();
		this.basePath.clear();
		this.userName.clear();
		this.responseBody.clear();

		this.customHeaders.clear();

		this.fileStatuses.clear();
    }

    @Override
    public String getToken() 
    {
        return token.getText();
    }

    @Override
    public void setToken(String value) 
    {
        // Credentials are re-applied only when the value changes; the same holds for the user
        // name, password and mechanism setters.
        if (!token.equalsText(value)) 
        {
            token.setText(value);
            applyAuthMechanism();
        }
    }

    @Override
    public int getAuthMechanism() 
    {
        return this.authMechanism;
    }

    @Override
    public void setAuthMechanism(int value) 
    {
        if (value < 0 || value > 5) 
        {
            throw new ProtocolException(202, "AuthMechanism must be set to 0, 1, 2, 3, 4, or 5.");
        }

        if (this.authMechanism != value) 
        {
            this.authMechanism = value;
            applyAuthMechanism();
        }
    }

    @Override
    public String getPassword() 
    {
        return password.getText();
    }

    @Override
    public void setPassword(String value) 
    {
        if (!password.equalsText(value)) 
        {
            password.setText(value);
            applyAuthMechanism();
        }
    }
    
    /**
     * Returns the live list filled by listDirectory, not a copy.
     */
    public Vector init()
    {
        return fileStatuses;
    }

    @Override
    public String getBasePath() 
    {
        return basePath.getText();
    }

    @Override
    public void setBasePath(String value) 
    {
        this.basePath.setText(value);

        // Drops one trailing slash and appends the WebHDFS prefix when absent, e.g. "root/"
        // becomes "root/webhdfs/v1". A value already containing "/webhdfs/v1" keeps its form apart
        // from the slash.
        if (this.basePath.length() > 0) 
        {
            if (this.basePath.endsWith("/")) 
                this.basePath.cut(0, this.basePath.length() - 1);

            if (!this.basePath.contains("/webhdfs/v1")) 
                this.basePath.appendString("/webhdfs/v1");
        }
    }

    @Override
    public String getUserName() 
    {
        return userName.getText();
    }

    @Override
    public void setUserName(String value) 
    {
        if (!userName.equalsText(value)) 
        {
            userName.setText(value);
            applyAuthMechanism();
        }
    }

    @Override
    public void reset() 
    {
		super.reset();
		resetState();
    }

    @Override
    protected String evaluateProperty(PropertyReader property) throws ProtocolException 
    {
        // Writes to the handled properties fall through to the final return of an empty string.
        // HomeDir is read-only, and a write to it goes to the base class.
        if (property.isNamed("CreatePermission")) 
        {
            if (property.isRead()) 
                return permission.getText();
            else
                permission.setText(property.getValue());
        }
        else if (property.isNamed("HomeDir") && property.isRead()) 
        {
            // Each read of HomeDir makes a GETHOMEDIRECTORY request.
            resolveHomeDirectory(resultPath);

            return resultPath.getText();
        }
        else if (property.isNamed("RecursiveDelete")) 
        {
            if (property.isRead()) 
                return recursiveDelete ? "True" : "False";
            else
                recursiveDelete = property.getBoolean();
        }
        else 
        {
            return super.evaluateProperty(property);
        }
        
        return "";
    }

    public void deleteFile(String pathName) 
    {
        normalizeCheck(pathName, "Path must be specified when calling this method.", true);
        TextBuffer path = new TextBuffer();

        buildOperationUrl("DELETE", pathName, path);
        // recursiveDelete defaults to true and is changed through the RecursiveDelete property.
        addQueryParam("recursive", recursiveDelete ? "true" : "false");

        executeRequest(path.getText(), 6, "");
    }

    public void downloadFile(String path) 
    {
        normalizeCheck(path, "FilePath must be specified when calling this method.", true);

        HdfsFileStatus file = new HdfsFileStatus();

        // Uses the entry cached by the last listing when one has a matching path; otherwise asks
        // the server.
        fetchFileStatus(path, file);

        // File type 1 marks a directory, as set in parseFileStatus.
        if (file.getFileType() == 1)
            throw new ProtocolException(607, "The specified resource is a folder and cannot be downloaded");

        readFile(path);
    }

    public void listDirectory(String dirPath) 
    {
        TextBuffer path = new TextBuffer();

        buildOperationUrl("LISTSTATUS", dirPath, path);
		
        executeRequest(path.getText(), 1, "");
        // The cache is replaced only after the request returns, so a failed listing keeps the
        // previous entries.
        fileStatuses.clear();
        readListing(dirPath);
    }

    public String makeDirectory(String dirPath) 
    {
        normalizeCheck(dirPath, "NewDirPath must be specified when calling this method.", true);
        // resultPath gets a leading slash and loses a trailing one, so the returned path is the
        // one sent to the server.
        normalizePath(dirPath, resultPath);

        TextBuffer path = new TextBuffer();

        buildOperationUrl("MKDIRS", resultPath.getText(), path);
        addQueryParam("permission", permission.getText());

        executeRequest(path.getText(), 5, "");
        // MKDIRS reports success as a JSON boolean; false becomes ProtocolException 600.
        checkBooleanResult();

        return resultPath.getText();
    }

    public void renameFile(String fromPath, String toPath) 
    {
        normalizeCheck(fromPath, "FromPath must be specified when calling this method.", true);
        normalizeCheck(toPath, "ToPath must be specified when calling this method.", true);

        TextBuffer path = new TextBuffer();
        buildOperationUrl("RENAME", fromPath, path);
        TextBuffer destination = new TextBuffer();
        // The destination goes out as a query parameter, normalized here and URL-encoded by
        // buildUrl with the other parameters.
        normalizePath(toPath, destination);
        addQueryParam("destination", destination.getText());

        executeRequest(path.getText(), 5, "");
        checkBooleanResult();
    }

    public String createFile(String newPath) 
    {
        normalizeCheck(newPath, "NewFilePath must be specified when calling this method.", true);
        normalizePath(newPath, resultPath);
        // Not an append; the redirect flag lets writeData stage the body in a temp file when
        // useTempFile allows it.
        writeData(resultPath.getText(), false, true);
        return resultPath.getText();
    }

    private void buildOperationUrl(String operation, String pathName, TextBuffer buffer) 
    {
        TextBuffer tempPath = new TextBuffer();
        tempPath.setText(pathName);
        buffer.setText(basePath.getText());
        // A '/' separator is added unless findIndex returns 0 for the path.
        if (findIndex("/", pathName, 1) != 0)
            buffer.appendChar('/');
        
        // Encoding the whole path and then restoring each "%2F" keeps segment separators while
        // escaping other characters.
        buffer.appendUrlEncoded(tempPath.getText());
        buffer.replace("%2F", "/");
        // op is queued as a query parameter that buildUrl appends to the URL.
        addQueryParam("op", operation);
    }

    private void normalizePath(String path, TextBuffer buffer) 
    {
        buffer.clear();
        if (findIndex("/", path, 1) != 0)
            buffer.appendChar('/');
        buffer.appendString(path);

        // The length check keeps the root "/" from being emptied.
        if (buffer.length() > 1 && buffer.endsWith("/"))
            buffer.cut(0, buffer.length() - 1);
    }

    private void readFile(String path) 
    {
        try 
        {
            TextBuffer apiUrlPath = new TextBuffer();
            buildOperationUrl("OPEN", path, apiUrlPath);
            this.setBufferedRead(true);

            // offset and length are only sent when set
            if (this.resumeOffset > 0) addQueryLong("offset", this.resumeOffset);

            if (this.length > -1) addQueryLong("length", this.length);
            this.setStreaming(true);
            super.setState(1);
            // Redirects are not followed for the read. endBufferedRead runs even when the request
            // fails, and the body is then read into responseBody.
            executeRequest(apiUrlPath.getText(), 1, "", false);
        }
        finally 
        {
            endBufferedRead();
        }
            
        readResponse(this.responseBody, true);
    } // end readFile

    private HdfsFileStatus findFileStatus(String path) 
    {
        for (int i = 0; i < fileStatuses.size(); i++) 
        {
            HdfsFileStatus fs = (HdfsFileStatus)fileStatuses.get(i);
            // The first entry whose path compares equal wins.
            if (compareText(path, fs.getPath()) == 0)
                return fs;
        }

        return null;
    }

    private void fetchFileStatus(String pathName, HdfsFileStatus fs) 
    {
        HdfsFileStatus cachedFs = findFileStatus(pathName);
		
        if (cachedFs != null)
			fs.copyFrom(cachedFs);
        else
            fetchStatusInto(pathName, fs);
    }

    private void resolveHomeDirectory(TextBuffer buffer) 
    {
        TextBuffer path = new TextBuffer();

        buildOperationUrl("GETHOMEDIRECTORY", "", path);

        executeRequest(path.getText(), 1, "");

        // The home directory is taken from the Path member of the JSON reply.
        setPath("/json/Path");
        buffer.setText(getText());
    }

    protected void fetchStatusInto(String pathName, HdfsFileStatus fs) 
    {
        TextBuffer normalizedPath = new TextBuffer();
        TextBuffer path = new TextBuffer();

        normalizePath(pathName, normalizedPath);
        buildOperationUrl("GETFILESTATUS", normalizedPath.getText(), path);
		
        executeRequest(path.getText(), 1, "");
        parseFileStatus("/json/FileStatus", fs);
        // The stored path is the normalized one, not the caller's text.
        fs.setPath(normalizedPath.getText());

        int i = 0;

        // The path suffix is set to the last path segment, so "/a/b.txt" yields "b.txt"; the root
        // keeps none.
        if (normalizedPath.length() > 1 && (i = normalizedPath.lastIndexOf('/')) > -1) 
        {
            normalizedPath.deleteBefore(i + 1);
            fs.setPathSuffix(normalizedPath.getText());
        }
    }

    private void readListing(String baseDirectory) 
    {
        // This local shadows the basePath field, which stays unchanged. It becomes the directory
        // with leading and trailing slashes so each child path can be formed under it.
        TextBuffer basePath = new TextBuffer();

        if (findIndex("/", baseDirectory, 1) != 0)
            basePath.appendChar('/');
            
        basePath.appendString(baseDirectory);

        if (!basePath.endsWith("/"))
            basePath.appendChar('/');

        TextBuffer path = new TextBuffer();

        setPath("/json/FileStatuses/FileStatus");

        int count = getChildCount();

        // JSON array positions are addressed from 1 up to getChildCount.
        for (int i = 1; i <= count; i++) 
        {
            HdfsFileStatus file = new HdfsFileStatus();
            path.format("/json/FileStatuses/FileStatus/[%d]", i);
            parseFileStatus(path.getText(), file);
            file.setPathUnder(basePath.getText());
            fileStatuses.add(file);

            // Each entry is cached and reported to the listener in array order.
            onFileStatus(file.getPathSuffix(), file.getPath(), file.getFileType(), file.getModificationTime(), file.getAccessTime(), file.getLength(), file.getPermission(), file.getOwner(), file.getGroup(), file.getReplication());
        }
    }

    private void parseFileStatus(String path, HdfsFileStatus file) 
    {
        // Each member is copied only when present, so absent ones keep the HdfsFileStatus
        // defaults.
        if (concatPathExists(path, "/accessTime"))
            file.setAccessTime(getLong());

        if (concatPathExists(path, "/blockSize"))
            file.setBlockSize(getLong());
        
        if (concatPathExists(path, "/childrenNum"))
            file.setChildCount(getLong());
            
        if (concatPathExists(path, "/group"))
            file.setGroup(getText());

        if (concatPathExists(path, "/modificationTime"))
            file.setModificationTime((getLong()));

        if (concatPathExists(path, "/pathSuffix")) 
        {
            TextBuffer pathSuffix = new TextBuffer();
            pathSuffix.setText(getText());
            file.setPathSuffix(pathSuffix.getText());
        }

        if (concatPathExists(path, "/owner"))
            file.setOwner(getText());

        if (concatPathExists(path, "/permission"))
            file.setPermission(getText());

        if (concatPathExists(path, "/replication"))
            file.setReplication(getInt());

        if (concatPathExists(path, "/length"))
            file.setLength(getLong());

        if (concatPathExists(path, "/symlink"))
            file.setSymlink(getText());

        if (concatPathExists(path, "/type")) 
        {
            // 1 = directory, 2 = symlink, 0 = file
            if (compareTextIgnoreCase("DIRECTORY", getText()) == 0)
                file.setFileType(1);
            else if (compareTextIgnoreCase("SYMLINK", getText()) == 0)
                file.setFileType(2);
            else
                file.setFileType(0);
        }
    }

    protected void initiateRedirect(String path, String operation, TextBuffer dataPath) 
    {
        // Mode 2 covers APPEND and any other operation; CREATE uses 5 and OPEN uses 1.
        int mode = 2;
            
        if (compareText(operation, "CREATE") == 0)
            mode = 5;
        else if (compareText(operation, "OPEN") == 0)
            mode = 1;

        buildOperationUrl(operation, path, dataPath);
        if (compareText(operation, "CREATE") == 0) 
        {
            addQueryParam("overwrite", overwrite ? "true" : "false");
            addQueryParam("permission", permission.getText());
        }

        // With noredirect=true WebHDFS answers with the data-node URL in a JSON Location member
        // instead of an HTTP redirect.
        addQueryParam("noredirect", "true");
        executeRequest(dataPath.getText(), mode, "");

        // dataPath, which held the request URL, is overwritten with that Location; a missing or
        // empty one raises ProtocolException 600.
        if (copyValueTo("/json/Location", dataPath) && dataPath.length() != 0)
            return;

        throw new ProtocolException(600, "Server didn't redirect to a data node.");
    }

    private void writeData(String path, boolean append, boolean redirect) 
    {
        beginUpload();

        boolean gzipped = false;
        TextBuffer tempFile = new TextBuffer();
        // length starts as getSourceSize of responseBody and is replaced by the temp file's size
        // when one is written.
        long length = getSourceSize(responseBody);

        if (redirect)
        {
            if ((length > 0 || inputStream != null) && useTempFile()) 
            {
                createTempFileName(tempFile);
                sendMultipart(tempFile.getText(), true, responseBody, inputStream);
                
                // The flag only records that a temp file exists and must be deleted in finally.
                gzipped = true;
                length = getFileSize(tempFile.getText());
            }
        }

        try 
        {
            inRequest = true;
			
            TextBuffer apiPath = new TextBuffer();

            beginUpload();
            initiateRedirect(path, append ? "APPEND" : "CREATE", apiPath);

            // When loadFile accepts the temp file, the body is sent from responseBody's bytes;
            // otherwise the overload taking an empty string is used.
            boolean isTempFile = loadFile(tempFile.getText());
            int mode = append ? 2 : 5;
            // Set after initiateRedirect so buildUrl leaves the data-node Location as returned,
            // without adding query parameters.
            writing = true;
            setUploadLength(length);

            if (isTempFile)
                executeRequest(apiPath.getText(), mode, responseBody.getBytes(), responseBody.length(), true);
            else
                executeRequest(apiPath.getText(), mode, "");
        }
        finally 
        {
            // Cleanup order: inRequest is cleared before endUpload, then the temp file is deleted,
            // and finishRequest resets writing and the state.
            inRequest = false;
            endUpload();
            if (gzipped) 
                deleteTempFile(tempFile.getText());

            finishRequest();
        }
    }

    private void checkBooleanResult() 
    {
        setPath("/json/boolean");

        if (!isTrue()) 
        {
            throw new ProtocolException(600, "The operation failed for an unspecified reason (the server returned 'false')");
        }
    }

    // maps AuthMechanism onto the base class's authentication mode
    private void applyAuthMechanism() 
    {
        // Mechanisms 0 and 1 pass no credentials to the base class; mechanism 1 instead sends the
        // user name as user.name in buildUrl.
        if (authMechanism == 0 || authMechanism == 1) 
        {
            super.setMode(3);
            return;
        }
        else if (authMechanism == 5) 
        {
            // Mechanism 5 passes only the token.
            super.setMode(6);
            super.setToken(token.getText());
        }
        else 
        {
            // Mechanisms 2, 3 and 4 map to modes 0, 4 and 5 and pass the user name and password.
            if (authMechanism == 2)
                super.setMode(0);
            else if (authMechanism == 3)
                super.setMode(4);
            else if (authMechanism == 4)
                super.setMode(5);
            else
            	throw new ProtocolException(202, "Unknown AuthMechanism.");
            
            super.setUserName(userName.getText());
            super.setPassword(password.getText());
        }
    }

    private void applyHeaders(boolean nameExists) 
    {
        HeaderEntry entry;

        for (int i = 0; i < customHeaders.size(); i++) 
        {
            entry = (HeaderEntry)customHeaders.get(i);

            // With nameExists false every entry is added; with true, names already in queryParams
            // are skipped.
            if (!nameExists || !containsName(queryParams, entry.getName()))
                addQueryParam(entry.getName(), entry.getValue());
        }
    }

    private void buildUrl(String urlPath, TextBuffer path) 
    {
        path.setText(urlPath);
         path.normalize();

        // While writing, the URL is only normalized, so a data-node Location is sent as received.
        if (writing)
            return;

        if (this.authMechanism == 1 && userName.length() > 0)
            addQueryParam("user.name", userName.getText());

        applyHeaders(false);

        int k = path.indexOf('?');

        // An existing query string is removed from the path and its items are re-queued. "a=b"
        // gives name a and value b. An item with no '=' or ending in '=' keeps its whole text as
        // the name with an empty value. An item starting with '=' is dropped.
        if (k > -1) 
        {
			StringList items = new StringList();
			splitList(path.substringFrom(k + 1), "&", items);
			path.cut(0, k);

			TextBuffer itemName = new TextBuffer();
			TextBuffer itemValue = new TextBuffer();

			for (int i = 0; i < items.size(); i++) 
			{
				itemName.setText(items.getItem(i));
				k = itemName.indexOf('=');

				if (k < 0 || k >= itemName.length() - 1)
					itemValue.clear();
				else if (k > 0) 
				{
					itemValue.setText(itemName.substringFrom(k + 1));
					itemName.cut(0, k);
				}
                else
                    continue;

				addQueryParam(itemName.getText(), itemValue.getText());
			}
        }

        HeaderEntry queryParam;

        // append query params
        for (int i = 0; i < queryParams.size(); i++) 
        {
            queryParam = (HeaderEntry)queryParams.get(i);

            // The first parameter opens the query with '?' and later ones join with '&', e.g.
            // op=OPEN and offset=5 give "?op=OPEN&offset=5".
            path.appendChar(i > 0 ? '&' : '?');
            path.appendUrlEncoded(queryParam.getName());
            path.appendChar('=');
            path.appendUrlEncoded(queryParam.getValue());
        }
    }

    @Override
    protected void executeRequest(String path, int operation, byte[] data, int count, boolean followRedirects) 
    {
        // A negative count means send the whole array.
        if (count < 0)
            count = data.length;

        TextBuffer urlUrl = new TextBuffer();

        try 
        {
            buildUrl(path, urlUrl);
            addOption(StringUtils3.isEmpty(urlUrl.getText()) ? "EncodeURL=FALSE" : "EncodeURL=TRUE");
            // super.setBasePath sets the base class's URL directly, bypassing this class's
            // override that appends the WebHDFS prefix.
            super.setBasePath(urlUrl.getText());
            writeBody(data, 0, count);
            sendRequest(operation, followRedirects);
        }
        finally 
        {
            // Cleanup runs on failure too; inside writeData, beginUpload is skipped because
            // writeData calls endUpload in its own finally.
            if (!inRequest)
                beginUpload();

            endRequest();
            finishRequest();
        }
    }

    @Override
    protected void finishRequest() 
    {
        // Clearing writing here ends writeData's unmodified-URL mode after every request.
        writing = false;
        super.setState(0);
        super.finishRequest();
    }

    @Override
    protected void processError(TextBuffer message) 
    {
        TextBuffer tempPath = new TextBuffer();

        initReader();

        try 
        {
            this.reader.setSource(message.getText());
            this.reader.next();
            this.reader.seekPath("/json/RemoteException/exception");
            // Builds "Server Error [exception]" and appends ": message" when the JSON has one.
            tempPath.format("Server Error [%s]", getText());

            if (pathExists("/json/RemoteException/message")) 
            {
                tempPath.appendString(": ");
                tempPath.appendString(getText());
            }
        }
        catch (Exception e) 
        {
            tempPath.setText("Unable to parse the response error from the received data.");
        }

        // Always throws: security and access-control failures get code 603, and everything else
        // gets 600, including unparsable replies.
        if (tempPath.contains("SecurityException") || tempPath.contains("AccessControlException"))
            throw new ProtocolException(603, tempPath.getText());
        else
            throw new ProtocolException(600, tempPath.getText());
    }

    @Override
    public void onFileStatus(String pathSuffix, String path, int fileType, long modificationTime,
    		long accessTime, long length, String permission, String owner, String group, int replication)
    {
        if (listener != null)
            listener.onFileStatus(pathSuffix, path, fileType, modificationTime, accessTime, length, permission, owner, group, replication);
    }
}
