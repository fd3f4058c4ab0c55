/*
 * Wraps the Box REST API on top of HttpTransport. Each public operation checks its Id arguments,
 * builds any JSON body with the shared writer and sends it through request, which ends in
 * executeRequest. Responses are parsed into three shared collections: Resources (RequestSettings),
 * MetadataItems (FilterSet) and the User settings, and each parsed item is also forwarded to the
 * optional listener. Per-request flags such as requestStarted and resumableUpload are cleared by
 * resetTransient after every request unless suppressReset is set. Paging state (lastRequestType
 * and the marker and offset buffers) and upload session state (resumeUrl, partSize, resumeOffset)
 * carry over between calls, so their order matters.
 */
package JalraTor;

import java.util.Vector;

/**
 * Client for the Box cloud storage REST API.
 */
public class BoxConnection extends HttpTransport implements ProtocolWriter2 {

	/**
	 * Account details filled by fetchCurrentUser through parseUser; AccountMaxFileSize is read
	 * back from its affected-rows slot.
	 */
	private ReplicateSettings user = new ReplicateSettings();

	/**
	 * FilterSet entries filled by parseEntry and consumed by modifyMetadata, which resets each
	 * sent item's operation to 0.
	 */
	private Vector metadataItems = new Vector<>();

	/**
	 * HeaderEntry pairs that appendQuery adds to the query of every request except those flagged
	 * resumableUpload.
	 */
	private Vector queryParams = new Vector<>();

	/**
	 * RequestSettings entries filled by loadResource and parseResources; getResourceById looks
	 * them up by their token (the prefixed Id).
	 */
	private Vector resources = new Vector<>();

	/**
	 * Non-empty only after setUserAgent; while it holds text, executeRequest leaves the access
	 * token alone instead of installing the OAuth one.
	 */
	private TextBuffer userHeaders = new TextBuffer();

	/**
	 * 0, 1 or 2, turned into "open", "company" or "collaborators" by writeAccessType when a shared
	 * link is created.
	 */
	private int createLinkAccess;

	private boolean createLinkAllowDownloads;

	private TextBuffer createLinkExpiration = new TextBuffer();

	private TextBuffer createLinkPassword = new TextBuffer();

	private TextBuffer defaultAccountFields = new TextBuffer();

	private TextBuffer defaultResourceFields = new TextBuffer();

	/**
	 * 0 downloads the file content and 1 downloads a thumbnail; see downloadFile.
	 */
	private int downloadType;

	/**
	 * When true, sendUploadBody adds a digest header computed by computeSha1 to simple
	 * (non-session) uploads.
	 */
	private boolean hashSimpleUploads;

	/**
	 * -1 means listItems sends no "limit" parameter for folder, trash and version listings.
	 */
	private int maxResults;

	/**
	 * -1 means the search request is sent without a "limit" parameter.
	 */
	private int maxSearchResults;

	/**
	 * Comma-separated indexes into MetadataItems. When set, a patch sends only those items, in
	 * that order.
	 */
	private TextBuffer metadataUpdateOrder = new TextBuffer();

	/**
	 * Raw bytes used as the request body by sendCustomRequest and as the upload source when no
	 * file or stream is given.
	 */
	private BinaryBuffer fileContent = new BinaryBuffer();

	/**
	 * Paging cursor. After a folder listing it holds next_marker; after a trash listing it holds
	 * the next offset computed by parseTotals.
	 */
	private TextBuffer nextMarker = new TextBuffer();

	/**
	 * Status endpoint of the current upload session, taken from session_endpoints/status; "/parts"
	 * and "/commit" are appended to it.
	 */
	private TextBuffer resumeUrl = new TextBuffer();

	/**
	 * Filled from the Retry-After response header after a thumbnail download; non-empty means the
	 * thumbnail was not ready.
	 */
	private TextBuffer retryAfter = new TextBuffer();

	/**
	 * Next search offset. parseTotals fills it after each search and clears it on the last page.
	 */
	private TextBuffer searchOffset = new TextBuffer();

	/**
	 * 0 requests a jpg thumbnail and 1 a png.
	 */
	private int thumbnailFormat;

	/**
	 * Index 0-6 that writeThumbnailSize maps to 32 through 320 pixels.
	 */
	private int thumbnailSize;

	private TextBuffer clientCreatedTime = new TextBuffer();

	private TextBuffer clientModifiedTime = new TextBuffer();

	private TextBuffer uploadExpDate = new TextBuffer();

	private TextBuffer versionId = new TextBuffer();

	/**
	 * Next page offset for listVersions; parseTotals clears it after the last page.
	 */
	private TextBuffer versionOffset = new TextBuffer();

	/**
	 * Receives forwarded events; stays null when the constructor's listener does not implement
	 * ProtocolWriter2.
	 */
	private ProtocolWriter2 listener = null;

	/**
	 * Builds the multipart/form-data body for simple uploads in sendUploadBody.
	 */
	private MimeEncoder multipartBody;

	/**
	 * Holds the OAuth settings; executeRequest asks it for a (possibly refreshed) token before
	 * each request.
	 */
	private OAuthAuthenticator oauth;

	/**
	 * When true, executeRequest sends the request with an empty Content-Type and restores the old
	 * one afterwards; resetTransient clears it.
	 */
	private boolean requestStarted;

	/**
	 * When true, appendQuery skips QueryParams, so session, link and update calls send only their
	 * own query; resetTransient clears it.
	 */
	private boolean resumableUpload;

	/**
	 * Set while uploadFile runs so that executeRequest does not call beginUpload after each part
	 * or commit.
	 */
	private boolean uploadInProgress;

	/**
	 * Return type of the previous listItems call (-1 for none); paging continues only when the
	 * next call is of the same type.
	 */
	private int lastRequestType;

	/**
	 * While true, resetTransient does nothing, which keeps the queued query parameters for the
	 * retry in fetchResource.
	 */
	private boolean suppressReset;

	/**
	 * When set, sendUploadBody writes the multipart body to this path, sends it from there and
	 * deletes it afterwards.
	 */
	private TextBuffer uploadTempFile = new TextBuffer();

	/***********************************************************************
	 * PUBLIC INSTANCE METHODS
	 ***********************************************************************/
	public BoxConnection(Object listener, Object marker) {
		// The same listener and marker are passed to the base transport and to the multipart
		// encoder.
		super(listener, marker);
		if(listener instanceof ProtocolWriter2) {
			this.listener = (ProtocolWriter2) listener;
		}
		// The authenticator gets no listener of its own and is handed this connection as its third
		// argument.
		multipartBody = new MimeEncoder(listener, marker);
		oauth = new OAuthAuthenticator(null, marker, this);
		oauth.configure("https://app.box.com/api/oauth2/authorize",
			"https://api.box.com/oauth2/token", "");
		// initState sets defaults for every field; reset calls it again after the base reset.
		initState();
	}

	private void initState() {
		// Restores every Box-specific setting. partSize -1 and resumeOffset untouched here mean no
		// upload session is known until one is parsed.
		createLinkAccess = 0;
		createLinkAllowDownloads = true;
		downloadType = 0;
		partSize = -1;
		hashSimpleUploads = false;
		requestStarted = false;
		resumableUpload = false;
		lastRequestType = -1;
		maxResults = -1;
		maxSearchResults = -1;
		suppressReset = false;
		thumbnailFormat = 0;
		thumbnailSize = 0;
		// Defaults: JSON bodies and method code 1, which the GET-style calls in this class also
		// use.
		setContentType("application/json");
		setMethod(1);
		user.reset();
		createLinkExpiration.clear();
		createLinkPassword.clear();
		// Default "fields" list for fetchCurrentUser; parseUser reads the matching paths.
		defaultAccountFields.setText("address,created_at,enterprise,id,login,"
			+ "max_upload_size,modified_at,my_tags,name,phone,role,"
			+ "space_amount,space_used,status,type");
		// Default "fields" list for resource lookups and listings; parseResource reads these
		// paths.
		defaultResourceFields.setText("content_created_at,"
			+ "content_modified_at,created_at,created_by,description,etag,"
			+ "expires_at,file_version,id,item_status,modified_at,"
			+ "modified_by,name,owned_by,parent,purged_at,sha1,shared_link,"
			+ "size,sync_state,tags,trashed_at,type");
		metadataItems.clear();
		metadataUpdateOrder.clear();
		multipartBody.clear();
		queryParams.clear();
		resources.clear();
		fileContent.clear();
		nextMarker.clear();
		resumeUrl.clear();
		retryAfter.clear();
		searchOffset.clear();
		uploadTempFile.clear();
		clientCreatedTime.clear();
		clientModifiedTime.clear();
		uploadExpDate.clear();
		versionId.clear();
		versionOffset.clear();
		userHeaders.clear();
		// Re-applied on every reset so the OAuth endpoints survive reset.
		oauth.configure("https://app.box.com/api/oauth2/authorize",
			"https://api.box.com/oauth2/token", "");
	}

	/***********************************************************************
	 * PUBLIC INSTANCE PROPERTY: User
	 ***********************************************************************/
	public ReplicateSettings getUser() {
		return user;
	}

	/**
	 * Sets the access token sent as the authorization, in place of the OAuth token.
	 * @param value
	 */
	@Override
	public void setUserAgent(String value) {
		// Kept so that executeRequest leaves a caller-set token in place of the OAuth one and
		// getUserAgent can return it.
		userHeaders.setText(value); // save for later so we can restore it
		super.setAccessToken(value);
	}

	@Override
	public String getUserAgent() {
		return userHeaders.getText();
	}

	/**
	 * Returns the shared link access level; evaluateProperty uses it for reads of
	 * CreateLinkAccess.
	 */
	public int init() {
		return createLinkAccess;
	}

	public void setCreateLinkAccess(int value) {
		// Only 0, 1 and 2 are accepted; any other value throws error 202 and leaves the field
		// unchanged.
		if(value < 0 || value > 2) {
			throw new ProtocolException(202,
				"CreateLinkAccess must be set to 0, 1, or 2.");
		}
		createLinkAccess = value;
	}

	public int getDownloadType() {
		return downloadType;
	}

	public void setDownloadType(int value) {
		if(value < 0 || value > 1) {
			throw new ProtocolException(202,
				"DownloadType must be set to 0 or 1.");
		}
		downloadType = value;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int value) {
		// Because && binds tighter, this reads (value != -1 && value < 1) || value > 1000: -1 and
		// 1000 pass, while 0 and 1001 throw.
		if(value != -1
				&& (value < 1)
				|| (value > 1000))
		{
			throw new ProtocolException(202,
				"Valid values for MaxResults are -1 or 1-1000 (inclusive).");
		}
		maxResults = value;
	}

	public int getMaxSearchResults() {
		return maxSearchResults;
	}

	public void setMaxSearchResults(int value) {
		// Same precedence as setMaxResults: -1 and 1 to 200 pass, while 0 and 201 throw error 202.
		if(value != -1
				&& (value < 1)
				|| (value > 200))
		{
			throw new ProtocolException(202,
				"Valid values for MaxSearchResults are -1 or 1-200 "
				+ "(inclusive).");
		}
		maxSearchResults = value;
	}

	/**
	 * Collection of FilterSet objects describing metadata items.
	 *
	 * @return Vector
	 */
	public Vector getMetadataItems() {
		return metadataItems;
	}

	/**
	 * Collection of HeaderEntry objects representing query parameters.
	 *
	 * @return Vector
	 */
	public Vector getQueryParams() {
		return queryParams;
	}

	public byte[] getFileContent() {
		return fileContent.getBytes();
	}

	public void setFileContent(byte[] value) {
		// The bytes are later sent as-is by sendCustomRequest, or uploaded by uploadFile when no
		// file or stream is set.
		fileContent.insertBytes(value);
	}

	public String getNextMarker() {
		return nextMarker.getText();
	}

	public void setNextMarker(String value) {
		nextMarker.setText(value);
	}

	/**
	 * Collection of RequestSettings objects describing resources.
	 *
	 * @return Vector
	 */
	public Vector getResources() {
		return resources;
	}

	public String getResumeUrl() {
		return resumeUrl.getText();
	}

	public void setResumeUrl(String value) {
		resumeUrl.setText(value);
	}

	public String getSearchOffset() {
		return searchOffset.getText();
	}

	public void setSearchOffset(String value) {
		searchOffset.setText(value);
	}

	public int getThumbnailFormat() {
		return thumbnailFormat;
	}

	public void setThumbnailFormat(int value) {
		// Values 0 and 1 only; writeThumbnailFormat turns them into "jpg" and "png".
		if(value < 0 || value > 1)
		{
			throw new ProtocolException(202,
				"ThumbnailFormat must be set to 0 or 1");
		}
		thumbnailFormat = value;
	}

	public int getThumbnailSize() {
		return thumbnailSize;
	}

	public void setThumbnailSize(int value) {
		// Index 0 to 6 only; writeThumbnailSize turns it into a pixel count.
		if(value < 0 || value > 6) {
			throw new ProtocolException(202,
				"ThumbnailSize must be set to a value in the range 0-6 "
				+ "(inclusive).");
		}
		thumbnailSize = value;
	}

	public String getVersionOffset() {
		return versionOffset.getText();
	}

	public void setVersionOffset(String value) {
		versionOffset.setText(value);
	}

	public AuthSettings getOauth() {
		return oauth.getSettings();
	}

	/***********************************************************************
	 * PUBLIC INSTANCE METHOD OVERRIDES
	 ***********************************************************************/
	@Override
	public void reset() {
		// The base reset runs first, then initState puts back the Box defaults and the OAuth
		// endpoints.
		super.reset();
		initState();
	}

	/**
	 * Gets or sets the value of the specified property.
	 *
	 * @param property
	 */
	@Override
	protected String evaluateProperty(PropertyReader property)
		throws ProtocolException
	{
		// Dispatches on the property name. A read returns the current text; a write stores the
		// value and returns "". Names not matched here go to OAuth or the base class.
		if(property.isProperty("AccountMaxFileSize") && property.isRead()) {
			// parseUser stores max_upload_size in the affected-rows slot of the user settings.
			return "" + user.getAffectedRows();
		}
		if(property.isProperty("ClientCreatedTime")) {
			if(property.isRead()) {
				return clientCreatedTime.getText();
			}
			clientCreatedTime.setText(property.getValue());
			return "";
		}
		if(property.isProperty("ClientModifiedTime")) {
			if(property.isRead()) {
				return clientModifiedTime.getText();
			}
			clientModifiedTime.setText(property.getValue());
			return "";
		}
		if(property.isProperty("CreateLinkAccess")) {
			if(property.isRead()) {
				// Returns the value as decimal text, for example "2" for collaborators-only links.
				return ""+init();
			}
			// The setter checks the range, so a bad value throws 202 here as well.
			setCreateLinkAccess(property.getIntValue());
			return "";
		}
		if(property.isProperty("CreateLinkAllowDownloads")) {
			if(property.isRead()) {
				return createLinkAllowDownloads ? "True" : "False";
			}
			createLinkAllowDownloads = property.getBooleanValue();
			return "";
		}
		if(property.isProperty("CreateLinkExpiration")) {
			if(property.isRead()) {
				return createLinkExpiration.getText();
			}
			createLinkExpiration.setText(property.getValue());
			return "";
		}
		if(property.isProperty("CreateLinkPassword")) {
			if(property.isRead()) {
				return createLinkPassword.getText();
			}
			createLinkPassword.setText(property.getValue());
			return "";
		}
		if(property.isProperty("DefaultAccountFields")) {
			if(property.isRead()) {
				return defaultAccountFields.getText();
			}
			defaultAccountFields.setText(property.getValue());
			return "";
		}
		if(property.isProperty("DefaultResourceFields")) {
			if(property.isRead()) {
				return defaultResourceFields.getText();
			}
			defaultResourceFields.setText(property.getValue());
			return "";
		}
		if(property.isProperty("HashSimpleUploads")) {
			if(property.isRead()) {
				return hashSimpleUploads ? "True" : "False";
			}
			hashSimpleUploads = property.getBooleanValue();
			return "";
		}
		if(property.isProperty("MaxResults")) {
			if(property.isRead()) {
				return "" + getMaxResults();
			}
			setMaxResults(property.getIntValue());
			return "";
		}
		if(property.isProperty("MaxSearchResults")) {
			if(property.isRead()) {
				return "" + getMaxSearchResults();
			}
			setMaxSearchResults(property.getIntValue());
			return "";
		}
		if(property.isProperty("MetadataUpdateOrder")) {
			if(property.isRead()) {
				return metadataUpdateOrder.getText();
			}
			metadataUpdateOrder.setText(property.getValue());
			return "";
		}
		if(property.isProperty("ResourceClientCreatedTime")
				&& property.isRead())
		{
			// Indexed read-only property. The host slot holds content_created_at as stored by
			// parseResource; an index outside 0..size-1 throws 605.
			int idx = property.getIndex();
			if(idx >= 0 && idx < resources.size()) {
				return ((RequestSettings) resources.get(idx)).getHost();
			}
			throw new ProtocolException(605, "Invalid index.");
		}
		if(property.isProperty("ResourceClientModifiedTime")
				&& property.isRead())
		{
			// The path slot holds content_modified_at from parseResource.
			int idx = property.getIndex();
			if(idx >= 0 && idx < resources.size()) {
				return ((RequestSettings) resources.get(idx))
					.getPath();
			}
			throw new ProtocolException(605, "Invalid index.");
		}
		if(property.isProperty("ResourceExpirationTime") && property.isRead())
		{
			// The proxy-user slot holds expires_at from parseResource.
			int idx = property.getIndex();
			if(idx >= 0 && idx < resources.size()) {
				return ((RequestSettings) resources.get(idx)).getProxyUser();
			}
			throw new ProtocolException(605, "Invalid index.");
		}
		if(property.isProperty("ResourcePurgeTime") && property.isRead()) {
			// The tenant slot holds purged_at from parseResource.
			int idx = property.getIndex();
			if(idx >= 0 && idx < resources.size()) {
				return ((RequestSettings) resources.get(idx)).getTenant();
			}
			throw new ProtocolException(605, "Invalid index.");
		}
		if(property.isProperty("ResourceSharedLinkCanDownload")
				&& property.isRead())
		{
			// The secure flag holds shared_link/permissions/can_download from parseResource.
			int idx = property.getIndex();
			if(idx >= 0 && idx < resources.size()) {
				return ((RequestSettings) resources.get(idx)).isSecure()
					? "True" : "False";
			}
			throw new ProtocolException(605, "Invalid index.");
		}
		if(property.isProperty("ResourceSharedLinkDownloadURL")
				&& property.isRead())
		{
			// The cookie slot holds shared_link/download_url from parseResource.
			int idx = property.getIndex();
			if(idx >= 0 && idx < resources.size()) {
				return ((RequestSettings) resources.get(idx)).getCookie();
			}
			throw new ProtocolException(605, "Invalid index.");
		}
		if(property.isProperty("ResourceSharedLinkExpiration")
				&& property.isRead())
		{
			// The header slot holds shared_link/unshared_at from parseResource.
			int idx = property.getIndex();
			if(idx >= 0 && idx < resources.size()) {
				return ((RequestSettings) resources.get(idx)).getHeader();
			}
			throw new ProtocolException(605, "Invalid index.");
		}
		if(property.isProperty("RetryAfter")) {
			if(property.isRead()) {
				return retryAfter.getText();
			}
			retryAfter.setText(property.getValue());
			return "";
		}
		if(property.isProperty("ThumbnailFormat")) {
			if(property.isRead()) {
				return ""+getThumbnailFormat();
			}
			setThumbnailFormat(property.getIntValue());
			return "";
		}
		if(property.isProperty("ThumbnailSize")) {
			if(property.isRead()) {
				return ""+getThumbnailSize();
			}
			setThumbnailSize(property.getIntValue());
			return "";
		}
		// Read-only; filled from session_expires_at by parseUploadSession and cleared by
		// cancelUpload.
		if(property.isProperty("UploadExpDate") && property.isRead()) {
			return uploadExpDate.getText();
		}
		if(property.isProperty("UploadFragmentSize")
				|| property.isProperty("FragmentSize"))
		{
			// Returns the part size of the current upload session, or -1 when none has been
			// parsed.
			if(property.isRead()) {
				return ""+partSize;
			}
			return "";
		}
		if(property.isProperty("UploadTempFile")) {
			if(property.isRead()) {
				return uploadTempFile.getText();
			}
			uploadTempFile.setText(property.getValue());
			return "";
		}
		if(property.isProperty("VersionId")) {
			if(property.isRead()) {
				return versionId.getText();
			}
			versionId.setText(property.getValue());
			return "";
		}
		// OAuth settings are claimed before LogLevel and the base class, so the authenticator
		// answers them.
		if(oauth != null && oauth.isOAuthSetting(property)) {
			return oauth.handleParam(property);
		}
		if(property.isProperty("LogLevel")) {
			if(property.isRead()) {
				return super.evaluateProperty(property);
			}
			// A LogLevel write is passed to the authenticator and then also to the base class
			// below.
			oauth.handleParam(property);
		}
		return super.evaluateProperty(property);
	}

	/***********************************************************************
	 * PUBLIC INSTANCE METHODS
	 ***********************************************************************/
	/**
	 * Cancels a previously started resumable upload.  ResumeURL must be set
	 * prior to calling this method, otherwise an exception is thrown.
	 */
	public void cancelUpload() {
		// An empty ResumeURL throws before any request is sent.
		requireNonEmpty(resumeUrl.getText(),
			"ResumeURL must be set before calling this method.");
		// Set so appendQuery does not add QueryParams to the session URL.
		resumableUpload = true;
		// Sends method code 6 to the session endpoint with no body.
		send(resumeUrl.getText(), 6, "", false);
		// reset session info
		resumeUrl.clear();
		uploadExpDate.clear();
		// Clearing the offset and part size means a later uploadFile starts a new session instead
		// of resuming.
		resumeOffset = 0L;
		partSize = -1;
	}

	/**
	 * Adds a query parameter to transmit with the current request
	 * @param key Query parameter name
	 * @param value Query parameter value
	 */
	public void addQueryParam(String key, String value) {
		// Added to QueryParams, which appendQuery sends with later requests not flagged
		// resumableUpload.
		addQueryList(queryParams, key, value, false);
	}

	/**
	 * Invoke this method after authorization has completed to renew the access
	 * token.
	 */
	public void refreshAuthorization() {
		// Forces a refresh, then installs the new token on the transport right away rather than
		// waiting for the next request.
		oauth.refreshAccessToken(true);
		super.setAccessToken(oauth.getAccessToken());
	}

	/**
	 * Copies a file or folder into the folder specified by parentId (the
	 * root folder "d:0" when empty), optionally under a new name.  For files
	 * the version given by VersionId is copied.
	 *
	 * @param id
	 * @param parentId
	 * @param name
	 * @return the Id of the new resource
	 */
	public String copyFile(String id, String parentId, String name) {
		// The source may be a file or a folder; the parent must be a folder Id or empty.
		validateResourceArg("ResourceId", id, true, true, false);
		validateResourceArg("ParentId", parentId, false, true, true);
		TextBuffer url = new TextBuffer();
		// Decides both whether the version field carries VersionId and which prefix parseCreatedId
		// puts on the returned Id.
		boolean isFile = isFileId(id);
		buildResourceUrl("/copy", id, url);
		beginBody();
		writer.beginObject();
		writeNode("name", name, 2);
		writer.writeName("parent");
		writer.beginObject();
		// An empty parent becomes "d:0", which stripTypePrefix turns into "0".
		writeTextNode("id", stripTypePrefix(getLength(parentId) > 0 ? parentId
			: "d:0"));
		writer.endObject();
		writeNode("version", isFile ? versionId.getText() : "",
			2);
		writer.endObject();
		// Sent with method code 2; the new Id is read from the response and given the same prefix
		// as the source.
		request(url.getText(), 2, writer.toText());
		return parseCreatedId(isFile);
	}

	/**
	 * Creates a new folder with the specified name under the folder
	 * specified by parentId.  If parentId is empty, the folder is created
	 * under the top-level folder ("d:0").
	 *
	 * @param name
	 * @param parentId
	 * @return the Id of the new folder
	 */
	public String createFolder(String name, String parentId) {
		// An empty name throws before any body is built.
		requireNonEmpty(name,
			"FolderName must be specified when calling this method.");
		validateResourceArg("ParentId", parentId, false, true, true);
		beginBody();
		writer.beginObject();
		writeTextNode("name", name);
		writer.writeName("parent");
		writer.beginObject();
		// With an empty parentId the body is {"name":...,"parent":{"id":"0"}}.
		writeTextNode("id", stripTypePrefix(getLength(parentId) > 0 ? parentId
			: "d:0"));
		writer.endObject();
		writer.endObject();
		request("https://api.box.com/2.0/folders", 2,
			writer.toText());
		// The folder Id is read from the response and gets the "d:" prefix.
		return parseCreatedId(false);
	}

	/**
	 * Creates a shared link URL for a file or folder.
	 *
	 * @param id
	 * @return the shared link URL
	 */
	public String createSharedLink(String id) {
		validateResourceArg("ResourceId", id, true, true, true);
		// An empty Id means the root folder; the update uses CreateLinkAccess,
		// CreateLinkExpiration, CreateLinkPassword and CreateLinkAllowDownloads.
		updateSharedLink(getLength(id) > 0 ? id : "d:0", false);
		// The update asks only for the shared_link field, so the URL is read from that object.
		setPath("/json/shared_link/url");
		return getText();
	}

	/**
	 * Creates a metadata instance on a file or folder for the specified scope
	 * and template from the matching items in MetadataItems.  Scope defaults
	 * to "global" and template to "properties".
	 *
	 * @param id
	 * @param scope
	 * @param template
	 */
	public void removeMetadata(String id, String scope, String template) {
		// Files and folders are accepted; an empty Id throws 604.
		validateResourceArg("ResourceId", id, true, true, false);
		// isPatch false makes modifyMetadata send a JSON object of the matching items whose
		// operation is 1, using method code 2.
		modifyMetadata(id, getLength(scope) > 0 ? scope : "global",
			getLength(template) > 0 ? template : "properties", false);
	}

	/**
	 * Gets a URL for embedding a Box file in an HTML iframe.
	 *
	 * @param id
	 * @return
	 */
	public String getExpiringEmbedLink(String id) {
		// Only file Ids are accepted, because folders have no embed link.
		validateResourceArg("FileId", id, true, false, false);
		TextBuffer url = new TextBuffer();
		buildResourceUrl("", id, url);
		addQuery("fields", "expiring_embed_link");
		// Keeps QueryParams out of this request so only the fields parameter is sent.
		resumableUpload = true;
		request(url.getText(), 1, "");
		// The link is read from the nested expiring_embed_link object of the response.
		setPath("/json/expiring_embed_link/url");
		return getText();
	}

	/**
	 * Deletes the metadata instance of the specified scope and template from
	 * a file or folder.  Scope defaults to "global" and template to
	 * "properties".
	 *
	 * @param id
	 * @param scope
	 * @param template
	 */
	public void setMetadata(String id, String scope, String template) {
		// Empty scope or template fall back to "global" and "properties", as in updateMetadata.
		validateResourceArg("ResourceId", id, true, true, false);
		TextBuffer url = new TextBuffer();
		buildResourceUrl("/metadata", id, url);
		url.appendFormat("/%s/%s", getLength(scope) > 0 ? scope : "global",
			getLength(template) > 0 ? template : "properties");
		// Method code 6 with no body is sent to .../metadata/scope/template.
		request(url.getText(), 6, "");
	}

	/**
	 * Deletes a resource.  If the resource carries an ETag, the delete is
	 * only executed if it still matches.  Resources already in the trash are
	 * deleted from the trash, and folders are deleted recursively.
	 *
	 * @param id
	 */
	public void deleteResource(String id) {
		// The resource is loaded from Resources when present, or fetched otherwise, to learn its
		// ETag and trash state.
		validateResourceArg("ResourceId", id, true, true, false);
		RequestSettings resource = new RequestSettings();
		TextBuffer url = new TextBuffer();
		TextBuffer extraHeader = new TextBuffer();
		TextBuffer originalHeaders = new TextBuffer();
		mergeResource(id, resource);
		buildResourceUrl("", id, url);
		// The caller's extra headers are saved so the If-Match header added below can be removed
		// afterwards.
		originalHeaders.setText(getUserHeaders());
		try {
			// The verbose flag is set by parseResource when item_status is not "active", so a
			// trashed item is deleted from the trash.
			if(resource.isVerbose()) {
				url.append("/trash");
			}
			// The ETag (kept in the proxy-host slot) makes the delete conditional.
			if(getLength(resource.getProxyHost()) > 0) {
				extraHeader.setFormat("If-Match: %s\r\n",
					new Object[] { resource.getProxyHost() });
			}
			if(isFolderId(id)) {
				// Folders are deleted with their contents.
				addQuery("recursive", "true");
			}
			setExtraHeaders(extraHeader.getText());
			request(url.getText(), 6, "");
		}
		finally {
			// Runs even when the request fails, so the If-Match header never leaks into later
			// requests.
			setExtraHeaders(originalHeaders.getText());
			resetTransient();
		}
	}

	/**
	 * Downloads the file associated with the specified file Id, which must
	 * start with "f:"; otherwise an exception is thrown.  The version given
	 * by VersionId is downloaded.
	 *
	 * Set DownloadType=1 to download a thumbnail instead.  ThumbnailFormat
	 * selects a jpg (0) or png (1) image and ThumbnailSize selects the size:
	 * 0 = 32, 1 = 64, 2 = 94, 3 = 128, 4 = 160, 5 = 256, 6 = 320 pixels.
	 * If the thumbnail is not ready yet, RetryAfter is set from the response
	 * and an exception is thrown.
	 *
	 * @param id
	 */
	public void downloadFile(String id) {
		// Checked before anything is sent: an empty Id gives 604 and a folder or unprefixed Id
		// gives 607.
		if(getLength(id) == 0) {
			throw new ProtocolException(604,
				"FileId must be specified when calling this method.");
		}
		if(!isFileId(id)) {
			throw new ProtocolException(607,
				"The specified resource is a folder and cannot be downloaded.");
		}
		TextBuffer url = new TextBuffer();
		long fileSize = -1;
		boolean isFileDownload = true;
		if(downloadType == 0) {
			// Costs an extra request that asks only for the size; -1 is used when the size cannot
			// be read.
			fileSize = getFileSize(id, versionId.getText());
			url.setText("/content");
			addQueryPair("version", versionId.getText());
		}
		else {
			TextBuffer sb = new TextBuffer();
			writeThumbnailFormat(thumbnailFormat, sb);
			// For example ThumbnailFormat 1 gives "/thumbnail.png".
			url.setFormat("/thumbnail.%s", new Object[] { sb.getText() });
			// The same buffer is reused for the size: ThumbnailSize 3 sends min_height=128 and
			// min_width=128.
			writeThumbnailSize(thumbnailSize, sb);
			addQuery("min_height", sb.getText());
			addQuery("min_width", sb.getText());
			// Cleared first so a value left from an earlier call is not mistaken for this
			// response's header.
			retryAfter.clear();
			isFileDownload = false;
		}
		TextBuffer requestUrl = new TextBuffer();
		buildResourceUrl(url.getText(), id, requestUrl);
		// isFileDownload false tells sendDownload and the transport that the body is a thumbnail
		// rather than file content.
		sendDownload(requestUrl.getText(), isFileDownload, fileSize);
		if(downloadType == 1) {
			// Box answers with Retry-After when the thumbnail is still being generated; the header
			// is kept so the caller can wait that long.
			retryAfter.setText(getHeaderValue("Retry-After"));
			if(retryAfter.length() > 0) {
				throw new ProtocolException(700, "The thumbnail is not ready yet; "
					+ "retry the request later.");
			}
		}
	}

	/**
	 * Retrieves basic information about the current user account.
	 *
	 */
	public void fetchCurrentUser() {
		// No body is sent, so the request goes without a Content-Type.
		requestStarted = true;
		addQuery("fields", defaultAccountFields.getText());
		request("https://api.box.com/2.0/users/me", 1,
			"");
		// Cleared first so fields absent from this response do not keep values from an earlier
		// call.
		user.reset();
		parseUser(user);
	}

	/**
	 * Retrieves information about a specific Box resource and stores it as
	 * the only entry of the Resources collection.
	 *
	 * @param id
	 */
	public void loadResource(String id) {
		// An empty Id means the root folder "d:0".
		validateResourceArg("ResourceId", id, true, true, true);
		RequestSettings resource = new RequestSettings();
		fetchResource(getLength(id) > 0 ? id : "d:0", resource);
		// Resources is replaced, not appended to, so it holds exactly this resource afterwards.
		resources.clear();
		resources.add(resource);
		// The listener receives the same fields that evaluateProperty exposes for this entry.
		sendConnectionDetails(resource.getToken(), resource.getRedirectUri(),
			resource.getPassword(), resource.getPort(),
			resource.getUsername(), resource.getClientSecret(),
			resource.getMaxSize(), resource.getLabel(),
			resource.getProxyHost(), resource.getProxyPassword(),
			resource.isVerbose(), resource.getScope());
	}

	/**
	 * Retrieves the metadata of a file or folder into MetadataItems, either
	 * for the specified scope and template or, when both are empty, for all
	 * metadata instances.
	 *
	 * @param id
	 * @param scope
	 * @param template
	 */
	public void getMetadataTemplate(String id, String scope, String template) {
		validateResourceArg("ResourceId", id, true, true, false);
		// Exactly one of the two being set throws 202; both empty lists every instance.
		if(getLength(scope) > 0 && getLength(template) == 0
				|| getLength(scope) == 0 && getLength(template) > 0) {
			throw new ProtocolException(202, "Scope and Schema must be "
				+ "specified together or not at all when calling this method.");
		}
		boolean isAll = getLength(scope) == 0;
		TextBuffer url = new TextBuffer();
		buildResourceUrl("/metadata", id, url);
		if(!isAll) {
			// For example scope "global" and template "properties" give
			// ".../metadata/global/properties".
			url.appendFormat("/%s/%s", scope, template);
		}
		request(url.getText(), 1, "");
		// Earlier items are discarded; parseEntry appends one FilterSet per template key.
		metadataItems.clear();
		if(isAll) {
			// The all-instances response lists instances under "entries"; a single instance is the
			// root object itself.
			parseMetadataEntries();
		}
		else {
			parseEntry("/json");
		}
	}

	/**
	 * Lists the items of a folder (the root folder "d:0" when empty), or
	 * the items in the trash when id is "trash".
	 *
	 * @param id
	 */
	public void listTrashItems(String id) {
		// The literal "trash" in any case lists the trash; "d:trash" makes the URL
		// "folders/trash/items".
		if(compareIgnoreCase("trash", id) == 0) {
			listItems(2, "d:trash");
			return;
		}
		validateResourceArg("ResourceId", id, false, true, true);
		// Any other value must be a folder Id or empty, and empty means the root "d:0".
		listItems(0, getLength(id) > 0 ? id : "d:0");
	}

	/**
	 * Lists the versions of a file.  MaxResults limits the number of
	 * returned versions and VersionOffset selects the page.
	 *
	 * @param id
	 */
	public void listVersions(String id) {
		// Only file Ids have versions; type 3 pages with VersionOffset.
		validateResourceArg("FileId", id, true, false, false);
		listItems(3, id);
	}

	/**
	 * Locks a file until the given expiration time.  If allowDownload is
	 * false, downloads are prevented while the lock is held.
	 *
	 * @param id
	 * @param expiresAt
	 * @param allowDownload
	 */
	public void lockFile(String id, String expiresAt, boolean allowDownload) {
		// Only file Ids can be locked.
		validateResourceArg("FileId", id, true, false, false);
		TextBuffer url = new TextBuffer();
		buildResourceUrl("", id, url);
		beginBody();
		writer.beginObject();
		writer.writeName("lock");
		writer.beginObject();
		writeTextNode("type", "lock");
		writeNode("expires_at", expiresAt, 2);
		// The API flag is the inverse of the parameter: allowDownload true sends
		// is_download_prevented false.
		writeBoolean("is_download_prevented", !allowDownload);
		writer.endObject();
		writer.endObject();
		// Sent with method code 5 to the file URL.
		request(url.getText(), 5, writer.toText());
	}

	/**
	 * Moves or renames a file or folder: the resource is placed under the
	 * folder specified by parentId (the root folder "d:0" when empty) with
	 * the specified name.
	 *
	 * @param resourceId
	 * @param parentId
	 * @param name
	 */
	public void createItem(String resourceId, String parentId, String name) {
		// The parent must be a folder Id or empty, and empty means the root.
		validateResourceArg("ResourceId", resourceId, true, true, false);
		validateResourceArg("ParentId", parentId, false, true, true);
		RequestSettings resource = new RequestSettings();
		// The fields are filled in the same slots parseResource uses: token for the Id, port 0 or
		// 1 for file or folder, refresh token for the parent and redirect URI for the name.
		resource.setToken(resourceId);
		resource.setPort(isFileId(resourceId) ? 0
			: 1);
		resource.setRefreshToken(getLength(parentId) > 0 ? parentId : "d:0");
		resource.setRedirectUri(name);
		// isRename true makes updateResource send only the parent and the name.
		updateResource(resource, true);
	}

	/**
	 * Retrieves the state of the resumable upload specified by ResumeURL and
	 * updates the upload session properties.
	 *
	 */
	public void getUploadStatus() {
		// Needs a ResumeURL from an earlier session or from the caller.
		requireNonEmpty(resumeUrl.getText(),
			"ResumeURL must be set before calling this method.");
		resumableUpload = true;
		request(resumeUrl.getText(), 1, "");
		// Refreshes ResumeURL, UploadExpDate, partSize and resumeOffset from the status response.
		parseUploadSession();
	}

	/**
	 * Promotes a previous version of a file to the current version.
	 *
	 * @param id
	 * @param versionId
	 */
	public void promoteFileVersion(String id, String versionId) {
		// Both the file Id and the version Id are required.
		validateResourceArg("FileId", id, true, false, false);
		requireNonEmpty(versionId,
			"VersionId must be specified when calling this method.");
		TextBuffer url = new TextBuffer();
		TextBuffer sb = new TextBuffer();
		buildResourceUrl("/versions/current", id, url);
		// The version Id is put into the JSON text unescaped by this format call.
		sb.setFormat("{\"type\":\"file_version\",\"id\":\"%s\"}",
			new Object[] { versionId });
		request(url.getText(), 2, sb.getText());
	}

	/**
	 * Sends an update of the name and, when parentId is given, the parent
	 * of a file or folder.
	 *
	 * @param resourceId
	 * @param parentId
	 * @param name
	 */
	public void updateFile(String resourceId, String parentId, String name) {
		// Unlike copyFile, no default parent is used: an empty parentId leaves the parent out of
		// the body.
		validateResourceArg("ResourceId", resourceId, true, true, false);
		validateResourceArg("ParentId", parentId, false, true, true);
		TextBuffer url = new TextBuffer();
		buildResourceUrl("", resourceId, url);
		beginBody();
		writer.beginObject();
		writeNode("name", name, 2);
		if(getLength(parentId) > 0) {
			writer.writeName("parent");
			writer.beginObject();
			writeTextNode("id", stripTypePrefix(parentId));
			writer.endObject();
		}
		writer.endObject();
		// When neither name nor parent produced a field, the body is started again and the request
		// is marked as having no content type.
		if(compareCase("{}", writer.toText()) == 0) {
			beginBody();
			requestStarted = true;
		}
		request(url.getText(), 2, writer.toText());
	}

	/**
	 * Removes a shared link for a resource
	 * @param id
	 */
	public void removeSharedLink(String id) {
		// An empty Id means the root "d:0"; the body sets shared_link to JSON null.
		validateResourceArg("ResourceId", id, true, true, true);
		updateSharedLink(getLength(id) > 0 ? id : "d:0", true);
	}

	/**
	 * Searches for files and folders that match the query.  Further search
	 * parameters can be given in QueryParams.
	 *
	 * @param query
	 */
	public void search(String query) {
		// Type 1 pages with SearchOffset and strips "d:" from any ancestor_folder_ids query
		// parameter.
		listItems(1, query);
	}

	/**
	 * Sends a generic REST HTTP request with the specified HTTP method,
	 * request path relative to the API root and request body.  The query
	 * string parameters (QueryParams) are added to the request.
	 *
	 * @param method
	 * @param path
	 * @param body
	 */
	public void sendCustomRequest(String method, String path, String body) {
		// parseMethod falls back to 1 when the text is not recognised; only the five listed codes
		// pass.
		int verb = parseMethod(method, 1);
		if(verb != 1 && verb != 3
				&& verb != 2
				&& verb != 5
				&& verb != 6) {
			throw new ProtocolException(202, "HttpMethod must be GET, HEAD, "
				+ "POST, PUT, or DELETE.");
		}
		if(getLength(path) == 0) {
			throw new ProtocolException(202, "RequestPath must not be empty.");
		}
		TextBuffer url = new TextBuffer();
		url.setText("https://api.box.com/2.0");
		if(path.charAt(0) != '/') {
			url.appendChar('/');
		}
		url.append(path);
		if(getLength(body) == 0) {
			// A request without a body is sent without a Content-Type.
			requestStarted = true;
		}
		configureRequest(false, -1L, false);
		send(url.getText(), verb, body, false);
		// FileContent is sent as the request body here; the body argument is passed to send as
		// well.
		sendBody(fileContent, false);
		// Only a JSON response is parsed, so that getText and the path helpers can read it
		// afterwards.
		if(isJson()) {
			TextBuffer sb = new TextBuffer();
			readBody(sb);
			parseBody(sb);
		}
	}

	/**
	 * Unlock a locked file.
	 *
	 * @param id
	 */
	public void unlockFile(String id) {
		validateResourceArg("FileId", id, true, false, false);
		TextBuffer url = new TextBuffer();
		buildResourceUrl("", id, url);
		// Sending "lock": null with method code 5 removes the lock.
		request(url.getText(), 5, "{\"lock\":null}");
	}

	/**
	 * Updates the metadata instance of the specified scope and template on a
	 * file or folder with JSON patch operations built from MetadataItems.
	 * Scope defaults to "global" and template to "properties".
	 *
	 * @param id
	 * @param scope
	 * @param template
	 */
	public void updateMetadata(String id, String scope, String template) {
		validateResourceArg("ResourceId", id, true, true, false);
		// isPatch true sends a JSON Patch array with method code 5.
		modifyMetadata(id, getLength(scope) > 0 ? scope : "global",
			getLength(template) > 0 ? template : "properties", true);
	}

	/**
	 * Sends the properties of the resource with the specified Id from the
	 * Resources collection to Box.  For a file, the file content is then
	 * uploaded as a new version.
	 *
	 * @param resourceId
	 */
	public void refreshResource(String resourceId) {
		validateResourceArg("ResourceId", resourceId, true, true, true);
		// Looks up the entry in Resources; an empty Id means the root "d:0".
		RequestSettings resource = getResourceById(getLength(resourceId) > 0 ?
			resourceId : "d:0");
		if(resource == null) {
			TextBuffer sb = new TextBuffer();
			sb.setText("Could not find an item in the Resource");
			sb.append("s collection property");
			sb.append(" with the specified resource Id.");
			// The message is built in parts; the text reads "...Resources collection property...".
			throw new ProtocolException(604, sb.getText());
		}
		// Sends name, description, tags and, for folders, sync state together with the stored
		// ETag.
		updateResource(resource, false);
		// Folders stop here; only files go on to upload content.
		if(resource.getPort() != 0) {
			return;
		}
		RequestSettings settings = new RequestSettings();
		// The update response is parsed into a new entry whose token is the file Id used by
		// uploadFile.
		parseResource("/json", settings);
		// isUpdate true makes uploadFile return without sending anything when there is no content.
		uploadFile(settings, true);
	}

	/**
	 * Uploads a new file with the specified name under the folder specified
	 * by parentId.  If parentId is empty, the file is created under the
	 * top-level folder ("d:0").
	 *
	 * @param name
	 * @param parentId
	 * @return the Id of the new file
	 */
	public String createFileByName(String name, String parentId) {
		// A missing name throws before anything is sent.
		requireNonEmpty(name,
				"FileName must be specified when calling this method.");
		validateResourceArg("ParentId", parentId, false, true, true);
		RequestSettings settings = new RequestSettings();
		// The name is kept in the redirect-URI slot and the parent in the refresh-token slot,
		// which uploadFile reads.
		settings.setRedirectUri(name);
		settings.setRefreshToken(getLength(parentId) > 0 ? parentId : "d:0");
		uploadFile(settings, false);
		// The new file's Id may be at the top level or under entries[1], depending on the upload
		// path.
		return parseCreatedId(true);
	}

	/***********************************************************************
	 * PRIVATE INSTANCE METHODS
	 ***********************************************************************/	
	private void writeOperationPatch(FilterSet setting,
		boolean isEnterprise)
	{
		// Writes one JSON Patch operation. For example operation 2 on key "a/b" gives
		// {"op":"replace","path":"/a~1b","value":...}.
		TextBuffer sb = new TextBuffer();
		writer.beginObject();
		writeOperation(setting.getOperation(), sb);
		writeTextNode("op", sb.getText());
		sb.setText("/");
		sb.append(escapeJsonPointer(setting.getKey()));
		writeTextNode("path", sb.getText());
		// add, replace and test carry a value.
		if(setting.getOperation() == 1 || setting.getOperation()
				== 2
				|| setting.getOperation() == 6) {
			writer.writeName("value");
			writePatchValue(setting, isEnterprise);
		}
		else if(setting.getOperation() == 3
				|| setting.getOperation() == 4) {
			sb.setText("/");
			sb.append(escapeJsonPointer(setting.getFrom()));
			writeTextNode("from", sb.getText());
		}
		writer.endObject();
	}

	private void writePatchValue(FilterSet setting, boolean isEnterprise) {
		// For global/properties every value is written as raw data type 2. Otherwise value type 1
		// uses data type 3 and value type 2 becomes a JSON list.
		if(isEnterprise || setting.getValueType() != 2) {
			int dataType = !isEnterprise &&
				setting.getValueType() == 1 ?
					3 : 2;
			writer.writeRaw(setting.getValue(), dataType);
			return;
		}
		StringList items = new StringList();
		// For example "x,y" is split into two items and written as a list.
		splitCommas(setting.getValue(), ",", items);
		writeList("", items, 2);
	}

	private void buildResourceUrl(String property, String id, TextBuffer result)
	{
		if(isFileId(id)) {
			result.setText("https://api.box.com/2.0/files");
		}
		else if(isFolderId(id)) {
			result.setText("https://api.box.com/2.0/folders");
		}
		else {
			throw new ProtocolException(604, "Invalid resource Id; missing "
				+ "resource type prefix (\"f:\" or \"d:\").");
		}
		result.appendChar('/');
		result.append(stripTypePrefix(id));
		result.append(property);
	}

	private void parseTotals(TextBuffer total) {
		// Computes the next page offset, or leaves the buffer empty when there is no next page.
		total.clear();
		if(pathHasValue("/json/total_count") && pathHasValue("/json/limit")
				&& hasPathEntry("/json/offset")) {
			// hasPathEntry leaves the cursor on /json/offset, so this first read is the current
			// offset.
			int num = getInt();
			setPath("/json/limit");
			num += getInt();
			setPath("/json/total_count");
			// For example offset 100, limit 100 and total 250 give "200"; offset 200 gives 300,
			// which is not below 250, so paging stops.
			if(num > 0 && num < getInt()) {
				total.appendInt(num);
			}
		}
	}

	private void validateResourceArg(String name, String id, boolean allowFile,
		boolean allowFolder, boolean allowEmpty)
	{
		// Passes when the Id is empty and empty is allowed, or when its prefix is of an allowed
		// kind; "d:" or "f:" alone fails because the Id must be longer than two characters.
		if(allowEmpty && getLength(id) == 0 || allowFile && isFileId(id)
				|| allowFolder && isFolderId(id)) {
			return;
		}
		TextBuffer message = new TextBuffer();
		message.setFormat("Invalid value \"%s\" provided for the '%s' parameter.",
			id, name);
		throw new ProtocolException(604, message.getText());
	}

	private void modifyMetadata(String id, String scope, String template,
		boolean isPatch)
	{
		TextBuffer url = new TextBuffer();
		// The flag is true only for the global/properties pair, where writePatchValue writes every
		// value raw.
		boolean isEnterprise = compareCase("global", scope) == 0
			&& compareCase("properties", template) == 0;
		buildResourceUrl("/metadata", id, url);
		url.appendFormat("/%s/%s", scope, template);
		beginBody();
		IntList changedItems = new IntList();
		if(isPatch) {
			writer.beginArray();
		}
		else {
			writer.beginObject();
		}
		// With an update order only the listed indexes are sent, in that order. Indexes out of
		// range or not matching are skipped by getMetadataItem.
		if(isPatch && metadataUpdateOrder.length() > 0) {
			StringList items = new StringList();
			splitCommas(metadataUpdateOrder.getText(), ",", items);
			for(int i = 0; i < items.size(); i++) {
				int idx = items.getInt(i);
				FilterSet setting = getMetadataItem(idx, id, scope, template,
					true);
				if(setting != null) {
					writeOperationPatch(setting, isEnterprise);
					changedItems.add(idx);
				}
			}
		}
		else {
			// Without an order every matching item is sent in list order; a non-patch body writes
			// "key": value pairs.
			for(int i = 0; i < metadataItems.size(); i++) {
				FilterSet setting = getMetadataItem(i, id, scope, template,
					isPatch);
				if(setting != null) {
					if(isPatch) {
						writeOperationPatch(setting, isEnterprise);
					}
					else {
						writer.writeName(setting.getKey());
						writePatchValue(setting, isEnterprise);
					}
					changedItems.add(i);
				}
			}
		}
		if(isPatch) {
			writer.endArray();
		}
		else {
			writer.endObject();
		}
		// An empty patch array stops here with 701 instead of sending a request that changes
		// nothing.
		if(compareCase("[]", writer.toText()) == 0) {
			throw new ProtocolException(701, "No valid metadata item "
				+ "modification operations to send.");
		}
		TextBuffer contentType = new TextBuffer();
		contentType.setText(getContentType());
		try {
			if(isPatch) {
				// JSON Patch bodies need their own media type; the finally block puts back the
				// caller's content type.
				setContentType("application/json-patch+json");
			}
			request(url.getText(), isPatch ? 5 : 2,
				writer.toText());
			// Runs only after the request succeeded; operation 0 keeps the sent items out of the
			// next call.
			for(int j = 0; j < changedItems.size(); j++) {
				((FilterSet) metadataItems.get(changedItems.get(j)))
					.setOperation(0);
			}
		}
		finally {
			setContentType(contentType.getText());
		}
	}

	/**
	 * Opens the destination before the request and reads the body into it afterwards.
	 */
	private void sendDownload(String url, boolean isDownload, long fileSize) {
		TextBuffer sb = new TextBuffer();
		TextBuffer originalHeaders = new TextBuffer();
		try {
			// open destination
			openStream(isDownload);
			originalHeaders.setText(getUserHeaders());
			// Continues a partial download: for example an offset of 1048576 adds "Range:
			// bytes=1048576-" after any caller headers.
			if(resumeOffset > 0L) {
				sb.setText(getUserHeaders());
				if(sb.length() > 0 && !sb.endsWith("\r\n")) {
					sb.append("\r\n");
				}
				sb.append("Range: bytes=");
				sb.appendLong(resumeOffset);
				sb.append("-\r\n");
				setExtraHeaders(sb.getText());
			}
			// No request body, so no Content-Type is sent.
			requestStarted = true;
			prepareDownload(isDownload, fileSize);
			send(url, 1, "", false);
		}
		finally {
			// The Range header is removed even when send throws.
			setExtraHeaders(originalHeaders.getText());
			closeUpload();
		}
		// Runs only after the finally block, so the headers are already restored while the body is
		// read.
		sendBody(fileContent, isDownload);
	}

	private RequestSettings getResourceById(String id) {
		// Returns the first entry whose token equals the Id case-sensitively, or null for an empty
		// Id or no match.
		if(getLength(id) == 0) {
			return null;
		}
		int i;
		RequestSettings settings;
		for(i = 0; i < resources.size(); i++) {
			settings = (RequestSettings) resources.get(i);
			if(compareCase(id, settings.getToken()) == 0) {
				return settings;
			}
		}
		return null;
	}
	
	private void mergeResource(String id, RequestSettings resource) {
		// Data already in Resources is used without a request; otherwise the resource is fetched,
		// following it into the trash if needed.
		RequestSettings item = getResourceById(id);
		if(item != null) {
			resource.copyFrom(item);
		}
		else {
			fetchResource(id, resource);
		}
	}

	private int parseRole(String role) {
		// Unknown or missing roles map to 0.
		if(compareCase(role, "admin") == 0) {
			return 2;
		}
		if(compareCase(role, "coadmin") == 0) {
			return 1;
		}
		return 0;
	}

	private int parseStatus(String status) {
		// Unknown statuses map to 0.
		if(compareCase(status, "cannot_delete_edit_upload") == 0) {
			return 3;
		}
		if(compareCase(status, "cannot_delete_edit") == 0) {
			return 2;
		}
		if(compareCase(status, "inactive") == 0) {
			return 1;
		}
		return 0;
	}

	private int parseAccess(String access) {
		// Any other value, including "open", maps to 0.
		if(compareCase(access, "collaborators") == 0) {
			return 2;
		}
		if(compareCase(access, "company") == 0) {
			return 1;
		}
		return 0;
	}

	private void writeAccessType(int value, TextBuffer result) {
		// Inverse of parseAccess, with 0 and any other value written as "open".
		switch(value) {
		case 1:
			result.setText("company");
			break;
		case 2:
			result.setText("collaborators");
			break;
		default:
			result.setText("open");
			break;
		}
	}

	private FilterSet getMetadataItem(int idx, String id, String scope,
		String template, boolean isPatch)
	{
		// An index outside MetadataItems returns null, so a bad MetadataUpdateOrder entry is
		// skipped.
		if(idx < 0 || idx >= metadataItems.size()) {
			return null;
		}
		FilterSet setting = (FilterSet) metadataItems.get(idx);
		// Patches take any item with an operation above 0; object bodies take only operation 1.
		// The item must also match the Id, scope and template.
		if((isPatch && setting.getOperation() > 0) || setting
			.getOperation() == 1)
		{
			return (setting.matches(id, scope, template) ? setting : null);
		}
		return null;
	}

	private void writeOperation(int value, TextBuffer result) {
		// Codes 1 to 6 follow the JSON Patch operation names; any other value clears the text.
		switch(value) {
		case 1:
			result.setText("add");
			break;
		case 2:
			result.setText("replace");
			break;
		case 3:
			result.setText("copy");
			break;
		case 4:
			result.setText("move");
			break;
		case 5:
			result.setText("remove");
			break;
		case 6:
			result.setText("test");
			break;
		default:
			result.clear();
			break;
		}
	}
	
	protected void fetchResource(String id, RequestSettings resource) {
		TextBuffer url = new TextBuffer();
		buildResourceUrl("", id, url);
		// A caller-supplied "fields" parameter takes precedence over the default list.
		if(!containsName(extraParams, "fields")) {
			addQuery("fields", defaultResourceFields.getText());
		}
		try {
			// we take care of deleted resources, so tell the implementation
			// not to reset request state on failure
			suppressReset = true;
			request(url.getText(), 1, "");
		}
		catch(ProtocolException e) {
			// if resource is deleted append /trash and try again
			if(e.getErrorCode() != 702) {
				throw e;
			}
			url.append("/trash");
			// The query parameters kept by suppressReset are sent again with the trash URL.
			request(url.getText(), 1, "");
		}
		finally {
			// Turned off before resetTransient so that this reset really clears the request state.
			suppressReset = false;
			resetTransient();
		}
		// Parses whichever of the two requests succeeded.
		parseResource("/json", resource);
	}

	private int parseSyncState(String syncState) {
		// Unknown values map to 0.
		if(compareCase(syncState, "partially_synced") == 0) {
			return 3;
		}
		if(compareCase(syncState, "not_synced") == 0) {
			return 2;
		}
		if(compareCase(syncState, "synced") == 0) {
			return 1;
		}
		return 0;
	}

	private void writeSyncState(int value, TextBuffer result) {
		// Only 1 and 2 have text; 0 and 3 clear the buffer, so the sync state is not sent.
		if(value == 1) {
			result.setText("synced");
		}
		else if(value == 2) {
			result.setText("not_synced");
		}
		else {
			result.clear();
		}
	}

	private void writeThumbnailFormat(int value, TextBuffer result) {
		// Any value other than 1 gives jpg.
		if(value == 1) {
			result.setText("png");
		}
		else {
			result.setText("jpg");
		}
	}

	private void writeThumbnailSize(int value, TextBuffer result) {
		// Index 0 and any unlisted value give 32 pixels.
		switch(value) {
		case 1:
			result.setText("64");
			break;
		case 2:
			result.setText("94");
			break;
		case 3:
			result.setText("128");
			break;
		case 4:
			result.setText("160");
			break;
		case 5:
			result.setText("256");
			break;
		case 6:
			result.setText("320");
			break;
		default:
			result.setText("32");
			break;
		}
	}
	
	private void computeSha1(BinaryBuffer source, String file,
		boolean base64Encoded, boolean isChecksum, TextBuffer result) {
		// Uses the source buffer, or the file path when the buffer is null; FileContent is passed
		// as another input.
		computeSha1Of("sha1", file, source, fileContent, base64Encoded,
			isChecksum, result);
	}

	private boolean isFolderId(String id) {
		// Needs more than the two-character prefix, so "d:" alone is not a folder Id.
		return getLength(id) > 2 && comparePrefix("d:", id, 2) == 0;
	}

	private boolean isFileId(String id) {
		return getLength(id) > 2 && comparePrefix("f:", id, 2) == 0;
	}

	private String escapeJsonPointer(String value) {
		// Encodes a key as a JSON Pointer segment. Escaping "~" first keeps the "~1" added for "/"
		// from being escaped again, so "a~/b" becomes "a~0~1b".
		scratch.setText(value);
		scratch.replace("~", "~0"); // MUST be first
		scratch.replace("/", "~1");
		return scratch.getText();
	}

	/**
	 * Shared paging loop for folder listings (0), search (1), trash (2) and versions (3).
	 */
	private void listItems(int returnType, String id) {
		TextBuffer url = new TextBuffer();
		boolean appendPaging = false;
		switch(returnType) {
		case 0: // list
		case 2: // list_trash
			buildResourceUrl("/items", id, url);
			if(maxResults > 0) {
				addQueryInt("limit", maxResults);
			}
			// folder listings use marker-based paging
			if(returnType == 0) {
				addQuery("usemarker", "true");
			}
			// Paging only continues a listing of the same kind that left a cursor; otherwise the
			// first page is requested.
			appendPaging = lastRequestType == returnType
				&& nextMarker.length() > 0;
			if(appendPaging) {
				// Folders page by marker, while the trash pages by offset stored in the same
				// buffer.
				addQuery(returnType == 0 ? "marker" : "offset",
					nextMarker.getText());
			}
			break;
		case 1: // search
			url.setText("https://api.box.com/2.0/search");
			addQuery("query", id);
			if(maxSearchResults > 0) {
				addQueryInt("limit", maxSearchResults);
			}
			// Search paging depends only on SearchOffset, not on lastRequestType.
			appendPaging = searchOffset.length() > 0;
			if(appendPaging) {
				addQuery("offset", searchOffset.getText());
			}
			// ancestor_folder_ids are sent without the d: prefix
			int idx = findQueryIndex(queryParams, "ancestor_folder_ids");
			if(idx > -1) {
				HeaderEntry param = (HeaderEntry) queryParams.get(idx);
				TextBuffer sb = new TextBuffer();
				sb.setText(param.getValue());
				// For example "d:5,d:7" becomes "5,7". The change is written back into
				// QueryParams.
				sb.replace("d:", "");
				param.setValue(sb.getText());
			}
			break;
		case 3: // versions
			buildResourceUrl("/versions", id, url);
			if(maxResults > 0) {
				addQueryInt("limit", maxResults);
			}
			appendPaging = versionOffset.length() > 0;
			if(appendPaging) {
				addQuery("offset", versionOffset.getText());
			}
			break;
		default:
			break;
		}
		// Version listings are sent without the fields list.
		if(returnType != 3) {
			addQuery("fields", defaultResourceFields.getText());
		}
		requestStarted = true;
		request(url.getText(), 1, "");
		// Results accumulate across pages only when appendResults is set and this call continued a
		// listing of the same kind. Otherwise Resources is replaced.
		if(!appendResults || lastRequestType != returnType || !appendPaging) {
			resources.clear();
		}
		// Version entries get the file Id as their token, since parseResource keeps the preset
		// token for file_version entries.
		parseResources(returnType == 3 ? id : "");
		switch(returnType) {
		case 0: // list
			// A missing or null next_marker clears the cursor, which ends folder paging.
			setNextMarker(hasPathEntry("/json/next_marker") && !isNull()
				? getText() : "");
			break;
		case 1: // search
			parseTotals(searchOffset);
			break;
		case 2: // trash
			parseTotals(nextMarker);
			break;
		case 3: // versions
			parseTotals(versionOffset);
			break;
		default:
			break;
		}
		// Recorded last, so the next call can tell whether it continues this listing.
		lastRequestType = returnType;
	}

	private String stripTypePrefix(String source) {
		// Drops any two-character "x:" prefix: "d:0" gives "0" and "123" stays as is. The result
		// lives in the shared scratch buffer.
		scratch.setText(source);
		if(scratch.charAt(1) == ':') {
			scratch.removeLeading(2);
		}
		return scratch.getText();
	}

	private void parseUser(ReplicateSettings result) {
		// Each field is read only when present, so absent fields keep the values that the reset in
		// fetchCurrentUser gave them.
		if(hasPathEntry("/json/address")) {
			result.setSource(getText());
		}
		if(hasPathEntry("/json/created_at")) {
			result.setDestination(getText());
		}
		if(hasPathEntry("/json/login")) {
			result.setQuery(getText());
		}
		if(hasPathEntry("/json/enterprise/id")) {
			result.setReplicateId(getText());
		}
		if(hasPathEntry("/json/id")) {
			result.setReplicateKey(getText());
		}
		if(hasPathEntry("/json/max_upload_size")) {
			result.setAffectedRows(getLong());
		}
		if(hasPathEntry("/json/modified_at")) {
			result.setInfo(getText());
		}
		if(hasPathEntry("/json/name")) {
			result.setStatus(getText());
		}
		if(hasPathEntry("/json/phone")) {
			result.setOther(getText());
		}
		if(hasPathEntry("/json/role")) {
			result.setRole(parseRole(getText()));
		}
		if(hasPathEntry("/json/status")) {
			result.setAccountStatus(parseStatus(getText()));
		}
		// Tags are joined as "a,b,c" through the shared scratch buffer.
		if(hasPathEntry("/json/my_tags")) {
			StringList tags = new StringList();
			fillChildren(tags);
			joinList(tags, ",", scratch);
			result.setTags(scratch.getText());
		}
		if(hasPathEntry("/json/space_amount")) {
			result.setOtherCount(getLong());
		}
		if(hasPathEntry("/json/space_used")) {
			result.setSpaceUsed(getLong());
		}
	}
	
	private void parseMetadataEntries() {
		int i;
		TextBuffer sb = new TextBuffer();
		setPath("/json/entries");
		// Entries are addressed 1-based, for example "/json/entries/[1]".
		int cnt = getChildCount();
		for(i = 1; i <= cnt; i++) {
			sb.setFormat("/json/entries/[%d]", new Object[] { Integer.valueOf(i) });
			parseEntry(sb.getText());
		}
	}

	private void parseEntry(String path) {
		TextBuffer fileId = new TextBuffer();
		TextBuffer scope = new TextBuffer();
		TextBuffer template = new TextBuffer();
		// Reads $parent, $scope and $template. For example "file_123" becomes "f:123" and
		// "folder_5" becomes "d:5", the Id form the rest of the class uses.
		setSubPath(path, "/$parent");
		fileId.setText(getText());
		fileId.replace("file_", "f:");
		fileId.replace("folder_", "d:");
		setSubPath(path, "/$scope");
		scope.setText(getText());
		setSubPath(path, "/$template");
		template.setText(getText());
		setPath(path);
		// now parse the template keys
		JsonPathNode node = reader.getRootNode().getFirstChild();
		for(; node != null; node = node.getNextSibling()) {
			if(comparePrefix("$", node.getKey(), 1) == 0) {
				continue;
			}
			FilterSet item = new FilterSet();
			item.setIdPrefix(fileId.getText());
			item.setScope(scope.getText());
			item.setTemplate(template.getText());
			item.setKey(node.getKey());
			parseMetadataItem(node, item);
			metadataItems.add(item);
			// Each item is also sent to the listener as soon as it is parsed.
			sendRequestHeader(item.getKey(), item.getValue(),
				item.getValueType(), item.getTemplate(),
				item.getScope(), item.getValue());
		}
	}

	private void parseMetadataItem(JsonPathNode node, FilterSet setting) {
		// The node kind decides the value type: kind 1 joins its non-empty children as "a,b" with
		// value type 2, kind 3 sets value type 1, kind 5 leaves the value empty, and unknown kinds
		// throw 600.
		switch(node.getMatchCount()) {
		case 1:
			setting.setValueType(2);
			TextBuffer values = new TextBuffer();
			JsonPathNode child = node.getFirstChild();
			for(; child != null; child = child.getNextSibling()) {
				if(getLength(child.getValue()) > 0) {
					if(values.length() > 0) {
						values.appendChar(',');
					}
					values.append(child.getValue());
				}
			}
			setting.setValue(values.getText());
			return;
		case 2:
		case 4:
			break;
		case 3:
			setting.setValueType(1);
			break;
		case 5:
			return;
		default:
			throw new ProtocolException(600, "Could not parse metadata "
				+ "item type.");
		}
		setting.setValue(node.getValue());
	}

	private void parseResources(String fileId) {
		int i;
		TextBuffer sb = new TextBuffer();
		setPath("/json/entries");
		int numResources = getChildCount();
		for(i = 1; i <= numResources; i++) {
			sb.setFormat("/json/entries/[%d]", new Object[] { Integer.valueOf(i) });
			setSubPath(sb.getText(), "/type");
			// Web links have no file or folder type, so they are left out of Resources.
			if(compareCase("web_link", getText()) == 0) // skip web_links
			{
				continue;
			}
			RequestSettings resource = new RequestSettings();
			// Preset token, kept only when the entry turns out to be a file version.
			resource.setToken(fileId);
			parseResource(sb.getText(), resource);
			resources.add(resource);
			sendConnectionDetails(resource.getToken(), resource.getRedirectUri(),
				resource.getPassword(), resource.getPort(),
				resource.getUsername(), resource.getClientSecret(),
				resource.getMaxSize(), resource.getLabel(),
				resource.getProxyHost(), resource.getProxyPassword(),
				resource.isVerbose(), resource.getScope());
		}
	}

	private void parseResource(String path, RequestSettings result) {
		TextBuffer sb = new TextBuffer();
		setSubPath(path, "/type");
		sb.setText(getText());
		// file_version entries count as files, but their id goes to the label slot instead of the
		// token.
		boolean sourceResourceId = sb.contains("file_version");
		if(sourceResourceId || sb.startsWith("file")) {
			result.setPort(0); // file
		}
		else if(sb.contains("folder")) {
			result.setPort(1); // folder
		}
		else {
			throw new ProtocolException(600, "Couldn't parse resource; "
				+ "unsupported type.");
		}
		// Nullable dates are stored only when not JSON null, so the slot keeps its earlier value.
		if(concatPathExists(path, "/content_created_at") && !isNull()) {
			result.setHost(getText());
		}
		if(concatPathExists(path, "/content_modified_at") && !isNull()) {
			result.setPath(getText());
		}
		if(concatPathExists(path, "/created_by/login")) {
			result.setScheme(getText());
		}
		if(concatPathExists(path, "/created_at") && !isNull()) {
			result.setUsername(getText());
		}
		if(concatPathExists(path, "/description")) {
			result.setPassword(getText());
		}
		if(concatPathExists(path, "/etag") && !isNull()) {
			result.setProxyHost(getText());
		}
		if(concatPathExists(path, "/expires_at") && !isNull()) {
			result.setProxyUser(getText());
		}
		if(concatPathExists(path, "/sha1")) {
			result.setProxyPassword(getText());
		}
		if(concatPathExists(path, "/id")) {
			if(sourceResourceId) {
				result.setLabel(getText());
			}
			else {
				// The plain API id gets a prefix, for example "123" on a file becomes "f:123".
				result.setToken(buildId(getText(),
					result.getPort() == 0));
			}
		}
		if(concatPathExists(path, "/modified_by/login")) {
			result.setClientId(getText());
		}
		if(concatPathExists(path, "/modified_at")) {
			result.setClientSecret(getText());
		}
		if(concatPathExists(path, "/name")) {
			result.setRedirectUri(getText());
		}
		if(concatPathExists(path, "/owned_by/login")) {
			result.setAccessToken(getText());
		}
		if(concatPathExists(path, "/parent/id")) {
			result.setRefreshToken(buildId(getText(), false));
		}
		if(concatPathExists(path, "/purged_at") && !isNull()) {
			result.setTenant(getText());
		}
		// A null shared_link skips all link fields.
		if(concatPathExists(path, "/shared_link") && !isNull()) {
			if(concatPathExists(path, "/shared_link/url")) {
				result.setScope(getText());
			}
			if(concatPathExists(path, "/shared_link/effective_access")) {
				result.setTimeout(parseAccess(getText()));
			}
			if(concatPathExists(path, "/shared_link/permissions/can_download"))
			{
				result.setSecure(isTrue());
			}
			if(concatPathExists(path, "/shared_link/download_url") && !isNull())
			{
				result.setCookie(getText());
			}
			if(concatPathExists(path, "/shared_link/unshared_at") && !isNull())
			{
				result.setHeader(getText());
			}
			if(concatPathExists(path, "/shared_link/is_password_enabled")) {
				result.setFollowRedirects(isTrue());
			}
		}
		if(concatPathExists(path, "/size")) {
			result.setMaxSize(getLong());
		}
		if(concatPathExists(path, "/sync_state")) {
			result.setRetries(parseSyncState(getText()));
		}
		// collections
		if(concatPathExists(path, "/tags")) {
			StringList tags = new StringList();
			fillChildren(tags);
			joinList(tags, ",", sb);
			result.setQuery(sb.getText());
		}
		if(concatPathExists(path, "/item_status")) {
			// Any status other than "active" sets the verbose flag, which deleteResource treats as
			// trashed.
			result.setVerbose(compareCase("active", getText()) != 0);
		}
		if(concatPathExists(path, "/trashed_at") && !isNull()) {
			result.setBody(getText());
		}
		// ids
		if(concatPathExists(path, "/file_version/id")) {
			result.setLabel(getText());
		}
	}
	
	private String parseCreatedId(boolean isFile) {
		// Created items return "id" at the top, while uploads return it under entries[1].
		if(hasPathEntry("/json/id")) {
			return buildId(getText(), isFile);
		}
		if(concatPathExists("/json/entries", "/[1]/id")) {
			return buildId(getText(), isFile);
		}
		throw new ProtocolException(600, "Cannot parse resource Id from "
			+ "response.");
	}
	
	private void parseUploadSession() {
		// Reads all four session fields without checks; resumeOffset becomes the byte count
		// already processed.
		setPath("/json/session_endpoints/status");
		resumeUrl.setText(getText());
		setPath("/json/session_expires_at");
		uploadExpDate.setText(getText());
		setPath("/json/part_size");
		partSize = getInt();
		setPath("/json/num_parts_processed");
		// For example a part size of 8388608 and 3 processed parts give 25165824.
		resumeOffset = partSize * getLong();
	}
	
	private String buildId(String id, boolean isFile) {
		// The result lives in the shared scratch buffer.
		scratch.setText(isFile ? "f:" : "d:");
		scratch.append(id);
		return scratch.getText();
	}

	private void startUploadSession(String url, String body) {
		// Flagged so QueryParams are kept off the session URL.
		resumableUpload = true;
		setContentType("application/json");
		request(url, 2, body);
		// Stores ResumeURL and the part size that uploadChunk and listUploadedParts then use.
		parseUploadSession();
	}

	private void listUploadedParts(TextBuffer hashList) {
		TextBuffer url = new TextBuffer();
		requireNonEmpty(resumeUrl.getText(), "ResumeURL must be set before "
			+ "attempting to retrieve list of already uploaded fragments.");
		// send parts request
		url.setText(resumeUrl.getText());
		// Builds the comma list of uploaded parts that the commit body needs.
		url.append("/parts");
		setContentType("");
		hashList.clear();
		TextBuffer nextOffset = new TextBuffer();
		do {
			resumableUpload = true;
			if(nextOffset.length() > 0) {
				addQuery("offset", nextOffset.getText());
			}
			request(url.getText(), 1, "");
			// The raw entries array text is needed, not parsed values.
			reader.parseNext(true);
			if(!loadText("/json/entries", nextOffset)) {
				throw new ProtocolException(600, "Failed to commit resumable "
					+ "upload.");
			}
			// keep only the entries between the brackets
			int openBracketPos = nextOffset.indexOf('[');
			int closeBracketPos = nextOffset.lastIndexOf(']');
			nextOffset.sliceRange(openBracketPos + 1, closeBracketPos);
			nextOffset.trim();
			if(hashList.length() > 0) {
				hashList.appendChar(',');
			}
			hashList.append(nextOffset.getText());
			// parseTotals overwrites the buffer with the next offset, or empties it, which ends
			// the loop.
			parseTotals(nextOffset); // nextOffset is reset here
		}
		while(nextOffset.length() > 0);
	}

	private void uploadFile(RequestSettings resource, boolean isUpdate) {
		// check that we can proceed with resuming an upload
		boolean canResume = chunkedUpload && resumeOffset > 0L;
		if(canResume && resumeUrl.length() == 0) {
			throw new ProtocolException(609, "UploadSessionId must be set "
				+ "before attempting to resume an upload.");
		}
		prepareRequest();
		TextBuffer tempFile = new TextBuffer();
		boolean useTempStream = false;
		long fileSize = getSourceSize(fileContent);
		// nothing is sent for folders or for an update without content
		if(resource.getPort() != 0 || (fileSize == 0L && isUpdate)) {
			return;
		}
		// Content is first copied into a temporary file, which gives a known size and a source
		// that can be read again for hashing.
		if((fileSize > 0L || inputStream != null) && isStreamReady()) {
			createTempFilePath(tempFile);
			sendMultipart(tempFile.getText(), true, fileContent, inputStream);
			useTempStream = true;
			fileSize = readUploadedBytes(tempFile.getText());
		}
		// A session (chunked) upload is used when resuming or when chunking is on and there is
		// content.
		boolean isMultiPart = canResume || (chunkedUpload && fileSize > 0L);
		long streamOffset = -1L;
		if(isMultiPart && !useTempStream && inputStream != null) {
			streamOffset = computeOffset();
		}
		// save the state, since we're adjusting these parameters
		boolean oldChunked = isChunked();
		TextBuffer oldContentType = new TextBuffer();
		TextBuffer originalHeaders = new TextBuffer();
		try {
			oldContentType.setText(getContentType());
			originalHeaders.setText(getUserHeaders());
			beginUpload();
			uploadInProgress = true;
			// build body to create/update the file or the upload session
			TextBuffer content = new TextBuffer();
			// A resume skips the create body because the session already exists.
			if(!canResume) {
				beginBody();
				writer.beginObject();
				if(!isUpdate) {
					// Session bodies use file_name and folder_id, while simple uploads use name
					// and a parent object.
					writeTextNode(isMultiPart ? "file_name" : "name",
						resource.getRedirectUri());
				}
				if(isMultiPart) {
					writeLong("file_size", fileSize);
					if(!isUpdate) {
						writeTextNode("folder_id",
							stripTypePrefix(resource.getRefreshToken()));
					}
				}
				else {
					writeNode("content_modified_at", clientModifiedTime.getText(),
						2);
					if(!isUpdate) {
						writeNode("content_created_at", clientCreatedTime.getText(),
							2);
						writer.writeName("parent");
						writer.beginObject();
						writeTextNode("id", stripTypePrefix(resource.getRefreshToken()));
						writer.endObject();
					}
				}
				writer.endObject();
				content.setText(writer.toText());
				// An empty object body is dropped, so no attributes part is sent.
				if(content.contains("{}")) {
					content.clear();
				}
			}
			TextBuffer url = new TextBuffer();
			url.setText("https://upload.box.com/api/2.0/files");
			// An update goes to files/<id>; a new file goes to files.
			if(isUpdate && !canResume) {
				url.appendFormat("/%s", new Object[] {
					stripTypePrefix(resource.getToken()) });
			}
			if(isMultiPart) {
				if(!canResume) {
					url.append("/upload_sessions");
					startUploadSession(url.getText(), content.getText());
				}
				if(streamOffset > -1L) {
					finishBody(false);
				}
				// now upload the parts while we're reading from a file or stream
				uploadPart(fileSize, fileContent, tempFile.getText(), this::uploadChunk);
				TextBuffer headers = new TextBuffer();
				TextBuffer digest = new TextBuffer();
				applyOffset(streamOffset);
				// The whole-file digest goes into the Digest header of the commit.
				computeSha1(null, tempFile.getText(), oldChunked, true, digest);
				headers.setFormat("Digest: sha=%s\r\n",
					new Object[] { digest.getText() });
				if(isUpdate && getLength(resource.getProxyHost()) > 0) {
					headers.appendFormat("If-Match: %s\r\n",
						new Object[] { resource.getProxyHost() });
				}
				setExtraHeaders(headers.getText());
				setContentType("application/json");
				// retrieve list of committed parts
				listUploadedParts(digest);
				beginBody();
				writer.beginObject();
				if(clientModifiedTime.length() > 0) {
					writer.writeName("attributes");
					writer.beginObject();
					writeTextNode("content_modified_at", clientModifiedTime.getText());
					writer.endObject();
				}
				writer.writeName("parts");
				writer.beginArray();
				// The joined part objects are written as the content of the parts array.
				writer.writeValue(digest.getText());
				writer.endArray();
				writer.endObject();
				// commit upload
				url.setText(resumeUrl.getText());
				url.append("/commit");
				resumableUpload = true;
				request(url.getText(), 2, writer.toText());
			}
			else {
				// Simple upload: a single multipart request to .../content.
				url.append("/content");
				sendUploadBody(url.getText(), resource.getRedirectUri(),
					isUpdate ? resource.getProxyHost() : "",
					content, tempFile.getText());
			}
		}
		finally {
			if(useTempStream) {
				// The temporary copy is deleted even when the upload fails.
				deleteTempFile(tempFile.getText());
			}
			setContentType(oldContentType.getText());
			setExtraHeaders(originalHeaders.getText());
			uploadInProgress = false;
			// cleanup any transient vars required for the current upload cycle
			resetTransient();
			// restore the chunked setting
			finishBody(oldChunked);
		}
	}

	private long getFileSize(String id, String versionId) {
		long fileSize = -1;
		// Non-file Ids return -1 without a request.
		if(!isFileId(id)) {
			return fileSize;
		}
		TextBuffer url = new TextBuffer();
		buildResourceUrl("", id, url);
		addQueryPair("version", versionId);
		addQuery("fields", "size");
		try {
			request(url.getText(), 1, "");
			if(hasPathEntry("/json/size")) {
				fileSize = getLong();
			}
		}
		catch(ProtocolException e) {
			// the size is optional; -1 means unknown
			fileSize = -1;
		}
		return fileSize;
	}
	
	private void updateResource(RequestSettings resource, boolean isRename) {
		// create request body
		TextBuffer parentId = new TextBuffer();
		// Sends a resource update (method code 5) with If-Match when an ETag is known.
		beginBody();
		writer.beginObject();
		// The parent slot may be empty, in which case the body has no parent.
		parentId.setText(stripTypePrefix(resource.getRefreshToken()));
		if(parentId.length() > 0) {
			writer.writeName("parent");
			writer.beginObject();
			writeTextNode("id", parentId.getText());
			writer.endObject();
		}
		if(isRename) {
			writeNode("name", resource.getRedirectUri(), 2);
		}
		else {
			StringList tags = new StringList();
			writeTextNode("name", resource.getRedirectUri());
			writeTextNode("description", resource.getPassword());
			// The comma-joined tags are split back into a JSON list.
			splitCommas(resource.getQuery(), ",", tags);
			writeList("tags", tags, 2);
			if(resource.getPort() == 1) { // folder?
				// The parentId buffer is reused for the sync state text; 0 and 3 leave it empty.
				writeSyncState(resource.getRetries(), parentId);
				writeNode("sync_state", parentId.getText(), 2);
			}
		}
		writer.endObject();
		// send request
		TextBuffer url = new TextBuffer();
		TextBuffer extraHeader = new TextBuffer();
		TextBuffer originalHeaders = new TextBuffer();
		buildResourceUrl("", resource.getToken(), url);
		originalHeaders.setText(getUserHeaders());
		if(getLength(resource.getProxyHost()) > 0) {
			extraHeader.setFormat("If-Match: %s\r\n",
				new Object[] { resource.getProxyHost() });
		}
		try {
			resumableUpload = true;
			setExtraHeaders(extraHeader.getText());
			// The response includes the default fields, so refreshResource can parse it.
			addQuery("fields", defaultResourceFields.getText());
			request(url.getText(), 5, writer.toText());
		}
		finally {
			setExtraHeaders(originalHeaders.getText());
			// Clears request flags; the original headers are put back first.
			resetTransient();
		}
	}

	private void updateSharedLink(String id, boolean isDelete) {
		beginBody();
		writer.beginObject();
		if(isDelete) {
			// Setting shared_link to JSON null removes the link.
			writeNull("shared_link");
		}
		else {
			TextBuffer access = new TextBuffer();
			writeAccessType(createLinkAccess, access);
			writer.writeName("shared_link");
			writer.beginObject();
			writeTextNode("access", access.getText());
			writeNode("unshared_at", createLinkExpiration.getText(),
				2);
			// The exact text "null" in CreateLinkPassword sends a JSON null, which clears the password.
			// Empty text leaves the password out.
			if(compareCase("null", createLinkPassword.getText()) == 0) {
				writeNull("password");
			}
			else if(createLinkPassword.length() > 0) {
				writeTextNode("password", createLinkPassword.getText());
			}
			// permissions are omitted for collaborators-only links
			if(createLinkAccess != 2) {
				writer.writeName("permissions");
				writer.beginObject();
				writeBoolean("can_download", createLinkAllowDownloads);
				writer.endObject();
			}
			writer.endObject();
		}
		writer.endObject();
		TextBuffer url = new TextBuffer();
		buildResourceUrl("", id, url);
		// The response is limited to shared_link, where createSharedLink reads the URL.
		addQuery("fields", "shared_link");
		resumableUpload = true;
		request(url.getText(), 5, writer.toText());
	}

	private void sendUploadBody(String url, String filename, String etag,
		TextBuffer attributes, String file)
	{
		TextBuffer sb = new TextBuffer();
		// The digest is computed over the given file.
		if(hashSimpleUploads) {
			TextBuffer digest = new TextBuffer();
			computeSha1(null, file, false, false, digest);
			sb.setFormat("Content-MD5: %s\r\n", new Object[] { digest.getText() });
		}
		if(getLength(etag) > 0) {
			sb.appendFormat("If-Match: %s\r\n", new Object[] { etag });
		}
		// Starts from an empty multipart body, so parts from an earlier upload are not sent again.
		multipartBody.clear();
		if(attributes.length() > 0) {
			MimePart attributeEntity = new MimePart();
			attributeEntity.setEncodingIndex(4);
			attributeEntity.parseHeaders("Content-Disposition: form-data; "
				+ "name=\"attributes\"\r\nContent-Type: application/json\r\n");
			attributeEntity.setData(StringUtils3.toBytes(attributes.getText()));
			multipartBody.getParts().addElement(attributeEntity);
		}
		MimePart fileEntity = new MimePart();
		// The file content comes from the first source set: the temp file, then the stream, then
		// LocalFile, then FileContent.
		if(getLength(file) > 0) {
			fileEntity.setFile(file);
		}
		else if(inputStream != null) {
			fileEntity.setInputStream(inputStream);
		}
		else if(localFile.length() > 0) {
			fileEntity.setFile(localFile.getText());
		}
		else if(fileContent.length() > 0) {
			fileEntity.data = fileContent.getBytes();
		}
		TextBuffer headerText = new TextBuffer();
		headerText.setFormat("Content-Disposition: form-data; "
			+ "name=\"file\"; filename=\"%s\"\r\n"
			+ "Content-Type: application/octet-stream\r\n",
			new Object[] { filename });
		fileEntity.setEncodingIndex(4);
		fileEntity.parseHeaders(headerText.getText());
		multipartBody.getParts().addElement(fileEntity);
		boolean publishAsFile = false;
		try {
			// Writing to a temp file lets the length come from the file on disk; otherwise the
			// body is built in memory.
			if(uploadTempFile.length() > 0) {
				publishAsFile = true;
				multipartBody.setTempFilePath(uploadTempFile.getText());
				multipartBody.writeFile();
				writeTempFileBytes(uploadTempFile.getText());
			}
			else {
				multipartBody.writeBytes();
			}
			// The content type must name the boundary the encoder chose, so it is set after the
			// body is written.
			headerText.setFormat("multipart/form-data; boundary=\"%s\"",
				new Object[] { multipartBody.getBoundary() });
			setContentType(headerText.getText());
			setExtraHeaders(sb.getText());
			resumableUpload = true;
			if(publishAsFile) {
				setContentLength(readUploadedBytes(uploadTempFile.getText()));
				request(url, 2, "");
			}
			else {
				byte[] rootBody = multipartBody.getRootBody();
				setContentLength((long) rootBody.length);
				// The in-memory body goes straight to executeRequest with an exact length.
				executeRequest(url, 2, rootBody, rootBody.length,
					true);
			}
		}
		finally {
			if(publishAsFile) {
				// The temp file is deleted even when the request fails.
				deleteTempFile(uploadTempFile.getText());
			}
		}
	}

	protected void uploadChunk(BinaryBuffer buffer, long totalSize) {
		// Flagged so QueryParams are not added to the session URL.
		resumableUpload = true;
		TextBuffer temp = new TextBuffer();
		TextBuffer sb = new TextBuffer();
		computeSha1(buffer, "", false, true, temp);
		// For example offset 0, a 1000-byte chunk and total 5000 give "bytes 0-999/5000".
		sb.setFormat("Content-Range: bytes %lld-%lld/%lld\r\n"
			+ "Digest: sha=%s\r\n", Long.valueOf(resumeOffset), Long.valueOf(
				resumeOffset + buffer.length() - 1L), Long.valueOf(totalSize), temp
					.getText());
		setExtraHeaders(sb.getText());
		setContentType("application/octet-stream");
		executeRequest(resumeUrl.getText(), 5,
			buffer.getBytes(), buffer.length(), true);
		// Moved forward only after a successful send, so a failed part is sent again from the same
		// offset.
		resumeOffset += (long) buffer.length();
	}
	
	private void appendQuery(String path, TextBuffer sb) {
		// Builds the final request URL: QueryParams, then any query already in the URL, are moved
		// into extraParams, and then all of them are encoded back.
		sb.setText(path);
		sb.normalizePath();
		if(!resumableUpload) {
			for(int i = 0; i < queryParams.size(); i++) {
				HeaderEntry param = (HeaderEntry) queryParams.get(i);
				addQuery(param.getName(), param.getValue());
			}
		}
		int queryPos = sb.indexOf('?');
		if(queryPos > -1) {
			StringList params = new StringList();
			splitCommas(sb.substringFrom(queryPos+1), "&", params);
			sb.sliceRange(0, queryPos);
			TextBuffer param = new TextBuffer();
			TextBuffer val = new TextBuffer();
			for(int j = 0; j < params.size(); j++) {
				param.setText(params.getItem(j));
				int equalPos = param.indexOf('=');
				// "a" and "a=" add a with an empty value, "a=1" adds a with 1, and "=1" has no
				// name and is skipped.
				if(equalPos < 0 || equalPos >= param.length()-1) {
					val.clear();
				}
				else if(equalPos > 0) {
					val.setText(param.substringFrom(equalPos+1));
					param.sliceRange(0, equalPos);
				}
				else  {
					continue;
				}
				addQuery(param.getText(), val.getText());
			}
		}
		for(int i = 0; i < extraParams.size(); i++) {
			HeaderEntry param = (HeaderEntry) extraParams.get(i);
			// The first parameter is preceded by "?" and the rest by "&", each with name and value
			// encoded.
			sb.appendChar(i > 0 ? '&' : '?');
			sb.appendEncoded(param.getName());
			sb.appendChar('=');
			sb.appendEncoded(param.getValue());
		}
	}
	
	@Override
	protected void executeRequest(String url, int method, byte[] data,
		int dataLen, boolean isFileOrStream)
	{
		// A negative length means the whole array.
		if(dataLen < 0) {
			dataLen = data.length;
		}
		// refresh token, if needed
		if(oauth.isAccessTokenSet() && userHeaders.length() == 0) {
			if(oauth.isAutoRefresh()) {
				oauth.refreshAccessToken(false);
			}
			super.setAccessToken(oauth.getAccessToken());
		}
		TextBuffer requestTarget = new TextBuffer();
		TextBuffer savedContentType = new TextBuffer();
		try {
			// requests without a body are sent without a Content-Type
			if(requestStarted) {
				savedContentType.setText(getContentType());
				setContentType("");
			}
			// append additional query parameters
			appendQuery(url, requestTarget);
			setRequestTarget(requestTarget.getText());
			// write media to the request stream
			writeBody(data, 0, dataLen);
			// send the request
			sendInternal(method, isFileOrStream);
		}
		finally {
			if(savedContentType.length() > 0) {
				// restore original user content type
				setContentType(savedContentType.getText());
			}
			// During uploadFile the upload state is kept across its several requests.
			if(!uploadInProgress) {
				beginUpload();
			}
			endRequest();
			// cleanup any transient vars required for the current upload cycle
			resetTransient();
		}
	}
	
	@Override
	protected void resetTransient() {
		// While suppressed, request flags and base transient state survive, so a retry can reuse
		// them.
		if(!suppressReset) {
			requestStarted = false;
			resumableUpload = false;
			super.resetTransient();
		}
	}

	@Override
	protected void processError(TextBuffer errText) {
		TextBuffer message = new TextBuffer();
		// Parses the error JSON and builds "Server Error [code]: message".
		resetResponse();
		try {
			reader.loadText(errText.getText());
			reader.advance();
			reader.pathExists("/json/code");
			message.setFormat("Server Error [%s]", new Object[] { getText() });
			if(hasPathEntry("/json/message")) {
				message.appendFormat(": %s", new Object[] { getText() });
			}
		}
		catch(Exception e) {
			message.setText("Unable to parse the response error from the "
				+ "received data.");
		}
		// Authorization problems map to 603; a message that cannot be parsed falls through to 600.
		if(message.containsIgnoreCase("unauthorized")
				|| message.containsIgnoreCase("invalid_grant")
				|| message.containsIgnoreCase(
					"access_denied_insufficient_permissions"))
		{
			throw new ProtocolException(603, message.getText());
		}
		// For example code "trashed" gives "Server Error [trashed]" and so 702, which
		// fetchResource catches to retry under /trash.
		if(message.containsIgnoreCase("[trashed]")) {
			throw new ProtocolException(702, message.getText());
		}
		throw new ProtocolException(600, message.getText());
	}

	@Override
	public void writeBitmap(int bytesWritten, int totalBytes,
		boolean[] mute)
	{
		// Progress is dropped when no listener implements ProtocolWriter2.
		if (listener != null) {
			listener.writeBitmap(bytesWritten, totalBytes, mute);
		}
	}

	@Override
	public void sendRequestHeader(String message, String user,
		int objectId, String objectName, String formParam, String restName)
	{
		// Metadata item events are dropped when no listener is set.
		if (listener != null) {
			listener.sendRequestHeader(message, user, objectId, objectName,
				formParam, restName);
		}
	}

	@Override
	public void sendConnectionDetails(String message, String host,
		String ip, int port, String accountNumber, String deviceId,
		long length, String apiKey, String clientId, String refreshToken,
		boolean mute, String action)
	{
		// Resource events are dropped when no listener is set.
		if (listener != null) {
			listener.sendConnectionDetails(message, host, ip, port,
				accountNumber, deviceId, length, apiKey, clientId, refreshToken,
				mute, action);
		}
	}

}
