/*
 * Wraps the Drive v3 REST API on top of HttpTransport, keeping settings, paging tokens and result
 * lists as fields that persist between calls. Each public operation builds a path under /drive/v3,
 * adds query parameters, writes an optional JSON body through the inherited writer and sends it.
 * All requests reach the overridden executeRequest, which takes an OAuth token from the helper
 * when none was set, builds the full URL through buildUrl and mergeQueries, and clears the query
 * parameters unless keepParams is set. Replies are read from /json paths into info objects, stored
 * in the matching list and reported one by one through the fire* methods. Uploads go through
 * resumable sessions addressed by resumeUrl.
 */
package JalraTor;

import java.util.Vector;

/**
 * Implements DriveListener itself so the parsers can call the fire* methods unconditionally; each
 * call is passed on only when the constructor's owner is also a DriveListener, and is otherwise
 * dropped.
 */
public class DriveClient extends HttpTransport implements DriveListener
{
	/**
	 * Filled by fetchAboutInfo; the getter hands out this same instance, so callers see later
	 * refills.
	 */
	private AboutInfo aboutInfo = new AboutInfo();
	/**
	 * Holds ChangeInfo entries from listChanges; kept across calls only when appendResults is set
	 * and a changes page token was in use.
	 */
	private Vector changes = new Vector();
	/**
	 * Receives the files found by listChildren, kept apart from resources so listing a folder's
	 * children does not replace the main resource list.
	 */
	private Vector pageItems = new Vector();
	/**
	 * Filled by listPermissions and getPermission and walked by updatePermissions, where each
	 * entry's operation code decides whether a request is sent for it.
	 */
	private Vector permissions = new Vector();
	/**
	 * Name/value entries added by addExtraQuery; mergeQueries appends them to every request,
	 * combining any entry named "q" with the request's own search filter.
	 */
	private Vector extraQueries = new Vector();
	/**
	 * Shared by listResources, listRevisions and fetchFiles, and read back by createFolder and
	 * renameResource (first entry as template), updateResource (lookup by id) and the indexed
	 * IconLink, NormalizedFileName and ResourceKey queries.
	 */
	private Vector resources = new Vector();
	private Vector sharedDrives = new Vector();
	/**
	 * Holds only a token set explicitly; while it is empty, executeRequest asks the OAuth helper
	 * for a token before every request.
	 */
	private TextBuffer accessToken = new TextBuffer();
	/**
	 * The changes page token and pageToken exclude each other: setting either to non-empty text
	 * clears the other, and listChanges prefers this one when both are present.
	 */
	private TextBuffer changesPageToken = new TextBuffer();
	/**
	 * Continuation token for listChildren, which pages through pageItems; searchPageToken plays
	 * the same part for listResources.
	 */
	private TextBuffer filesPageToken = new TextBuffer();
	/**
	 * The four export formats are read by resolveExportMimeType; each is either a known extension,
	 * with an optional leading dot, or an "extension,mimeType" pair that gives the export mime
	 * type directly.
	 */
	private TextBuffer docsExportFormat = new TextBuffer();
	private TextBuffer drawingsExportFormat = new TextBuffer();
	private TextBuffer sheetsExportFormat = new TextBuffer();
	private TextBuffer slidesExportFormat = new TextBuffer();
	/**
	 * When true, createFolder copies description, times and the starred flag from the first entry
	 * of resources.
	 */
	private boolean includeFolderProperties;
	private boolean includeItemsFromAllDrives;
	/**
	 * 0 lists everything, 1 only non-folders and 2 only folders; see listFiles.
	 */
	private int listResourcesMode;
	/**
	 * Selects the corpora value in getCorporaName: 0 user, 1 domain, 2 drive and 3 allDrives; 2
	 * also requires sharedDriveId.
	 */
	private int listResourcesScope;
	/**
	 * The limit fields use -1 to mean the pageSize parameter is left out of the request.
	 */
	private int maxPermissionResults;
	private int maxResults;
	private int revisionsPageSize;
	private int maxSharedDriveResults;
	/**
	 * Holds a start page token for listChanges: set by fetchStartPageToken or by a reply carrying
	 * newStartPageToken.
	 */
	private TextBuffer pageToken = new TextBuffer();
	private TextBuffer permissionsPageToken = new TextBuffer();
	/**
	 * Used both as the upload source and as the sink for response bodies from downloads, exports
	 * and sendCustomRequest.
	 */
	private TextBuffer uploadContent = new TextBuffer();
	private TextBuffer searchPageToken = new TextBuffer();
	private TextBuffer revisionsPageToken = new TextBuffer();
	/**
	 * Session address from the Location header of createUploadSession; uploads, chunks and
	 * checkResumableUpload are sent to it.
	 */
	private TextBuffer resumeUrl = new TextBuffer();
	/**
	 * Set by listFiles from the reply's incompleteSearch flag.
	 */
	private boolean searchIncomplete;
	private TextBuffer sharedDriveId = new TextBuffer();
	private TextBuffer drivesPageToken = new TextBuffer();
	private boolean transferOwnership;
	private boolean useDomainAdminAccess;
	/**
	 * "default" makes each operation send its own fields list, "*" asks for all fields, and any
	 * other text is sent as given, where empty text sends no fields parameter.
	 */
	private TextBuffer requestedFields = new TextBuffer();
	/**
	 * When non-empty, the client times replace the template's times in request bodies.
	 */
	private TextBuffer clientCreatedTime = new TextBuffer();
	private TextBuffer clientModifiedTime = new TextBuffer();
	/**
	 * When non-empty, loads, deletes, downloads and metadata updates address that revision under
	 * the file instead of the file itself.
	 */
	private TextBuffer revisionId = new TextBuffer();
	private DriveListener listener = null;
	private OAuthAuthenticator oauthHelper;
	private TextBuffer hostName = new TextBuffer();
	/**
	 * True while sending to resumeUrl, which makes buildUrl skip the hostName prefix; cleared by
	 * cleanup.
	 */
	private boolean uploading;
	/**
	 * While true, cleanup does nothing, so the first of exportFile's two requests leaves state for
	 * the second.
	 */
	private boolean exporting;

	/**
	 * Wires the owner as listener when it qualifies, creates the OAuth helper with this client as
	 * its third argument, and applies defaults.
	 */
	public DriveClient(Object owner, Object cnxnMgr)
	{
		super(owner, cnxnMgr);

		if (owner instanceof DriveListener)
			listener = (DriveListener)owner;

		// The helper is configured with the account authorization and token endpoints and the
		// drive scope; resetState repeats the same call so a reset restores them.
		oauthHelper = new OAuthAuthenticator(null, cnxnMgr, this);
		oauthHelper.configure("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", 
			"https://www.googleapis.com/auth/drive");
		// Must run after the helper exists, because resetState calls oauthHelper.configure and
		// would fail on a null helper.
		resetState();
	}

	/**
	 * Restores every setting and list to its default; both the constructor and reset depend on it.
	 */
	private void resetState()
	{
		uploading = false;
		includeFolderProperties = false;
		// Unlike the other flags this one defaults to true, so listings include shared-drive items
		// unless turned off.
		includeItemsFromAllDrives = true;
		listResourcesMode = 0;
		listResourcesScope = 0;
		maxPermissionResults = -1;
		maxResults = -1;
		maxSharedDriveResults = -1;
		searchIncomplete = false;
		exporting = false;
		transferOwnership = false;
		useDomainAdminAccess = false;
		revisionsPageSize = -1;
		// JSON is the default body type; uploadResource switches to the file's mime type and
		// restores the previous value afterwards.
		setContentType("application/json");
		aboutInfo.reset();
		changes.clear();
		pageItems.clear();
		changesPageToken.clear();
		filesPageToken.clear();
		docsExportFormat.set("docx");
		drawingsExportFormat.set("png");
		sheetsExportFormat.set("xlsx");
		slidesExportFormat.set("pptx");
		hostName.set("https://www.googleapis.com");
		pageToken.clear();
		permissions.clear();
		permissionsPageToken.clear();
		extraQueries.clear();
		resources.clear();
		uploadContent.clear();
		searchPageToken.clear();
		requestedFields.set("default");
		resumeUrl.clear();
		sharedDriveId.clear();
		sharedDrives.clear();
		drivesPageToken.clear();
		clientCreatedTime.clear();
		clientModifiedTime.clear();
		revisionsPageToken.clear();
		revisionId.clear();
		accessToken.clear();
		oauthHelper.configure("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", 
			"https://www.googleapis.com/auth/drive");
	}

	public AboutInfo getAboutInfo()
	{
		return aboutInfo;
	}

	/**
	 * Keeps a copy so that executeRequest sees an explicit token and stops pulling one from the
	 * OAuth helper.
	 */
	@Override
	public void setAccessToken(String tokenValue)
	{
		accessToken.set(tokenValue);
		super.setAccessToken(tokenValue);
	}

	/**
	 * Reports only an explicitly set token, not one fetched through the helper or
	 * refreshAccessToken.
	 */
	@Override
	public String getAccessToken()
	{
		return accessToken.getText();
	}

	public String getChangesPageToken()
	{
		return changesPageToken.getText();
	}

	/**
	 * Setting a non-empty changes token clears pageToken; for example, with pageToken "10" set,
	 * calling this with "25" leaves pageToken empty and changesPageToken "25". Empty input clears
	 * only this token.
	 */
	public void setChangesPageToken(String tokenValue)
	{
		if (lengthOf(tokenValue) > 0)
		{
			if (lengthOf(getPageToken()) > 0)
				setPageToken("");
		}

		changesPageToken.set(tokenValue);
	}

	public String getFilesPageToken()
	{
		return filesPageToken.getText();
	}

	public void setFilesPageToken(String tokenValue)
	{
		filesPageToken.set(tokenValue);
	}

	public Vector getChanges()
	{
		return changes;
	}

	public Vector getPageItems()
	{
		return pageItems;
	}

	public int getListResourcesMode()
	{
		return listResourcesMode;
	}

	/**
	 * Values outside 0 to 2 throw code 202 and leave the current mode unchanged.
	 */
	public void setListResourcesMode(int setting)
	{
		if (setting < 0 || setting > 2)
		{
			throw new ProtocolException(202, "ListResourcesMode must be set to 0, 1, or 2.");
		}
		else
		{
			listResourcesMode = setting;
		}
	}

	public int getListResourcesScope()
	{
		return listResourcesScope;
	}

	/**
	 * Values outside 0 to 3 throw code 202; a set value of 2 is checked later by listFiles against
	 * sharedDriveId.
	 */
	public void setListResourcesScope(int setting)
	{
		if (setting < 0 || setting > 3)
		{
			throw new ProtocolException(202, "ListResourcesScope must be set to 0, 1, 2, or 3.");
		}
		else
		{
			listResourcesScope = setting;
		}
	}

	public int getMaxPermissionResults()
	{
		return maxPermissionResults;
	}

	/**
	 * Accepts -1, meaning no pageSize parameter, or 1 to 100; 0, -5 and 101 all throw code 202.
	 */
	public void setMaxPermissionResults(int setting)
	{
		if ((setting != -1 && setting < 1) || setting > 100)
		{
			throw new ProtocolException(202, "Valid values for MaxPermissionResults are -1 or 1-100 (inclusive).");
		}
		else
		{
			maxPermissionResults = setting;
		}
	}

	public int getMaxResults()
	{
		return maxResults;
	}

	/**
	 * Same rule as the other limits with a ceiling of 1000; the value is also used as pageSize by
	 * listChanges.
	 */
	public void setMaxResults(int setting)
	{
		if ((setting != -1 && setting < 1) || setting > 1000)
		{
			throw new ProtocolException(202, "Valid values for MaxResults are -1 or 1-1000 (inclusive).");
		}
		else
		{
			maxResults = setting;
		}
	}

	public void setRevisionsPageToken(String tokenValue)
	{
		revisionsPageToken.set(tokenValue);
	}

	public int getMaxSharedDriveResults()
	{
		return maxSharedDriveResults;
	}

	/**
	 * Accepts -1 or 1 to 100 for listSharedDrives' pageSize.
	 */
	public void setMaxSharedDriveResults(int setting)
	{
		if ((setting != -1 && setting < 1) || setting > 100)
		{
			throw new ProtocolException(202, "Valid values for MaxSharedDriveResults are -1 or 1-100 (inclusive).");
		}
		else
		{
			maxSharedDriveResults = setting;
		}
	}

	public String getPageToken()
	{
		return pageToken.getText();
	}

	/**
	 * Mirror of setChangesPageToken: non-empty input clears the changes token, so only one of the
	 * two drives listChanges.
	 */
	public void setPageToken(String tokenValue)
	{
		if (lengthOf(tokenValue) > 0)
		{
			if (lengthOf(getChangesPageToken()) > 0)
				setChangesPageToken("");
		}

		pageToken.set(tokenValue);
	}

	public String getPermissionsPageToken()
	{
		return permissionsPageToken.getText();
	}

	public void setPermissionsPageToken(String tokenValue)
	{
		permissionsPageToken.set(tokenValue);
	}

	public Vector getPermissions()
	{
		return permissions;
	}

	public Vector getExtraQueries()
	{
		return extraQueries;
	}

	public byte[] getUploadContent()
	{
		return uploadContent.getBytes();
	}

	/**
	 * Content set here is uploaded by renameResource and updateResource; a later download or
	 * custom request overwrites it.
	 */
	public void setUploadContent(byte[] newUploadContent)
	{
		uploadContent.setBytes(newUploadContent);
	}

	public String getSearchPageToken()
	{
		return searchPageToken.getText();
	}

	public void setSearchPageToken(String tokenValue)
	{
		searchPageToken.set(tokenValue);
	}

	public Vector getResources()
	{
		return resources;
	}

	public String getResumeUrl()
	{
		return resumeUrl.getText();
	}

	public void setResumeUrl(String newResumeUrl)
	{
		resumeUrl.set(newResumeUrl);
	}

	public String getSharedDriveId()
	{
		return sharedDriveId.getText();
	}

	public void setSharedDriveId(String driveIdValue)
	{
		sharedDriveId.set(driveIdValue);
	}

	public String getDrivesPageToken()
	{
		return drivesPageToken.getText();
	}

	public void setDrivesPageToken(String tokenValue)
	{
		drivesPageToken.set(tokenValue);
	}

	public Vector getSharedDrives()
	{
		return sharedDrives;
	}

	/**
	 * Returns the helper's settings object rather than a copy held by this class.
	 */
	public AuthSettings getOAuthCredential()
	{
		return oauthHelper.getSettings();
	}

	/**
	 * Resets the transport first, then this class's state, which also reconfigures the OAuth
	 * helper.
	 */
	@Override
	public void reset()
	{
		super.reset();
		resetState();
	}

	/**
	 * Maps property names to fields: a query returns the value as text, a set stores it and the
	 * method returns empty text. Names not handled here go to the OAuth helper when it claims
	 * them, otherwise to the base class.
	 */
	@Override
	protected String evaluateProperty(PropertyReader param) throws ProtocolException
	{
		if (param.matches("ClientCreatedTime"))
		{
			if (param.isQuery()) return clientCreatedTime.getText();
			else clientCreatedTime.set(param.getValue());
		}
		else if (param.matches("ClientModifiedTime"))
		{
			if (param.isQuery()) return clientModifiedTime.getText();
			else clientModifiedTime.set(param.getValue());
		}
		else if (param.matches("DocsExportFormat"))
		{
			if (param.isQuery()) return docsExportFormat.getText();
			else docsExportFormat.set(param.getValue());
		}
		else if (param.matches("DrawingsExportFormat"))
		{
			if (param.isQuery()) return drawingsExportFormat.getText();
			else drawingsExportFormat.set(param.getValue());
		}
		else if (param.matches("HostName") || param.matches("URL"))
		{
			if (param.isQuery()) return hostName.getText();
			else hostName.set(param.getValue());
		}
		else if (param.matches("IconLink") && param.isQuery())
		{
			int pos = param.getIndex();

			// An index outside the resources list throws code 605, so these lookups must follow a
			// listing that filled resources.
			if (pos < 0 || pos >= resources.size())
				throw new ProtocolException(605, "Invalid index.");

			return ((DriveFile)resources.elementAt(pos)).getIconLink();
		}
		else if (param.matches("IncludeFolderProperties"))
		{
			// Boolean properties come back as "True" or "False".
			if (param.isQuery()) return includeFolderProperties ? "True" : "False";
			else includeFolderProperties = param.getBoolValue();
		}
		else if (param.matches("IncludeItemsFromAllDrives"))
		{
			if (param.isQuery()) return includeItemsFromAllDrives ? "True" : "False";
			// No else is needed here because the query case has already returned.
			includeItemsFromAllDrives = param.getBoolValue();
		}
		else if (param.matches("ListResourcesMode"))
		{
			// Integer sets go through the range-checked setters, so invalid values throw the same
			// 202 errors as direct calls.
			if (param.isQuery()) return "" + getListResourcesMode();
			else setListResourcesMode(param.getIntValue());
		}
		else if (param.matches("ListResourcesScope"))
		{
			if (param.isQuery()) return "" + getListResourcesScope();
			else setListResourcesScope(param.getIntValue());
		}
		else if (param.matches("MaxPermissionResults"))
		{
			if (param.isQuery()) return "" + getMaxPermissionResults();
			else setMaxPermissionResults(param.getIntValue());
		}
		else if (param.matches("MaxResults"))
		{
			if (param.isQuery()) return "" + getMaxResults();
			else setMaxResults(param.getIntValue());
		}
		else if (param.matches("MaxSharedDriveResults"))
		{
			if (param.isQuery()) return "" + getMaxSharedDriveResults();
			else setMaxSharedDriveResults(param.getIntValue());
		}
		else if (param.matches("NormalizedFileName") && param.isQuery())
		{
			int pos = param.getIndex();

			if (pos < 0 || pos >= resources.size())
				throw new ProtocolException(605, "Invalid index.");

			TextBuffer buf = new TextBuffer();
			buildFileName((DriveFile)resources.elementAt(pos), buf);
			return buf.getText();
		}
		else if (param.matches("ResourceKey") && param.isQuery())
		{
			int pos = param.getIndex();

			if (pos < 0 || pos >= resources.size())
				throw new ProtocolException(605, "Invalid index.");

			return ((DriveFile)resources.elementAt(pos)).getResourceKey();
		}
		else if (param.matches("SearchIncomplete") && param.isQuery())
		{
			// Uses Java's own boolean text, so this property returns lower-case "true" or "false",
			// unlike the other flags.
			return "" + searchIncomplete;
		}
		else if (param.matches("SharedDriveId"))
		{
			// Returns before the setter runs; a set stores the id used by listChanges,
			// fetchStartPageToken and listFiles.
			if (param.isQuery()) return getSharedDriveId();

			setSharedDriveId(param.getValue());
		}
		else if (param.matches("SheetsExportFormat"))
		{
			if (param.isQuery()) return sheetsExportFormat.getText();
			else sheetsExportFormat.set(param.getValue());
		}
		else if (param.matches("SlidesExportFormat"))
		{
			if (param.isQuery()) return slidesExportFormat.getText();
			else slidesExportFormat.set(param.getValue());
		}
		else if (param.matches("TransferOwnership"))
		{
			if (param.isQuery()) return transferOwnership ? "True" : "False";
			else transferOwnership = param.getBoolValue();
		}
		else if (param.matches("UseDomainAdminAccess"))
		{
			if (param.isQuery()) return useDomainAdminAccess ? "True" : "False";
			else useDomainAdminAccess = param.getBoolValue();
		}
		else if (param.matches("IncludeAllFields"))
		{
			if (param.isQuery()) return requestedFields.equalsText("*") ? "True" : "False";
			else if (param.getBoolValue()) requestedFields.set("*");
			else requestedFields.set("default");
		}
		else if (param.matches("RequestedFields"))
		{
			if (param.isQuery()) return requestedFields.getText();
			else requestedFields.set(param.getValue());
		}
		else if (param.matches("RevisionId"))
		{
			if (param.isQuery()) return revisionId.getText();
			else revisionId.set(param.getValue());
		}
		else if (((oauthHelper != null) && 
			oauthHelper.isOAuthSetting(param)))
		{
			return oauthHelper.handleParam(param);
		}
		else
		{
			// A LogLevel set reaches both the OAuth helper and the base class, while a query is
			// answered by the base class alone.
			if (param.matches("LogLevel"))
			{
				if (param.isQuery()) return super.evaluateProperty(param);

				// The OAuth helper gets the new log level as well.
				oauthHelper.handleParam(param);
			}

			return super.evaluateProperty(param);
		}

		// Reached only after a set in one of the branches above.
		return "";
	}

	/**
	 * Adds the given comma-separated parents while removing none; updateParents returns without a
	 * request when the list is empty.
	 */
	public void addParents(String resourceId, String parentIds)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);
		updateParents(resourceId, "", parentIds);
	}

	public void addExtraQuery(String nameValue, String valueValue)
	{
		// Entries collect until the next reset, since executeRequest clears queryParams but not
		// this list.
		putParam(extraQueries, nameValue, valueValue, false);
	}

	/**
	 * Role 3 (owner in getRoleName) is rejected, and only grantee types 0 and 1 (user and group)
	 * are allowed, which makes processPermission always write the email address. Returns the id of
	 * the new permission from the reply.
	 */
	public String addSharedDriveMember(String driveId, int role, int granteeType, String emailAddress)
	{
		String result;

		requireId(driveId, "Must specify a shared drive Id when calling this method.", true);

		requireValue(emailAddress, "Must specify an email when calling this method.");

		if (role < 0 || role > 5 || role == 3)
			throw new ProtocolException(202, "Invalid role, must be 0, 1, 2, 4, or 5.");

		if (granteeType < 0 || granteeType > 1)
			throw new ProtocolException(202, "Invalid permission type, must be 0 or 1.");

		PermissionInfo permissionToInsert = new PermissionInfo();
		permissionToInsert.setRole(role);
		permissionToInsert.setGranteeType(granteeType);
		permissionToInsert.setEmailAddress(emailAddress);
		// Operation 1 makes processPermission send an insert and then store the new id on this
		// object.
		permissionToInsert.setOperation(1);
		processPermission(driveId, permissionToInsert);
		selectPath("/json/id");
		result = getString();
		return result;
	}

	/**
	 * Forces a refresh through the helper and hands the token to the transport without storing it
	 * in accessToken, so later requests still follow the helper path.
	 */
	public void refreshAccessToken()
	{
		oauthHelper.refreshAccessToken(true);
		super.setAccessToken(oauthHelper.getAccessToken());
	}

	/**
	 * Copies the resource under a new name into the comma-separated parents, stamping
	 * clientModifiedTime when set, and returns the copy's id.
	 */
	public String copyResource(String resourceId, String name, String parentIds)
	{
		TextBuffer url = new TextBuffer();

		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		requireValue(name, "Must specify a new name when calling this method.");

		StringList list = new StringList();

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(resourceId);
		url.appendText("/copy");
		// An empty parentIds yields an empty list, which is passed to writeList with the same mode
		// 2 as the other optional values.
		splitList(parentIds, ",", list);
		addQueryParam("supportsAllDrives", "true");
		resetWriter();
		writer.beginObject();
		writeString("name", name);
		writeList("parents", list, 2);
		writeValue("modifiedTime", clientModifiedTime.getText(), 2);
		writer.endObject();
		sendRequest(url.getText(), 2, writer.getJson());
		selectPath("/json/id");
		return getString();
	}

	/**
	 * Creates a folder with the native folder mime type under the comma-separated parents and
	 * returns its id.
	 */
	public String createFolder(String name, String parentIds)
	{
		StringList list = new StringList();

		requireValue(name, "Must specify a name when calling this method.");

		splitList(parentIds, ",", list);
		addQueryParam("supportsAllDrives", "true");
		resetWriter();
		writer.beginObject();
		writeString("kind", "drive#file");
		writeString("name", name);
		writeString("mimeType", "application/vnd.google-apps.folder");
		writeList("parents", list, 2);
		writeValue("createdTime", clientCreatedTime.getText(), 2);
		writeValue("modifiedTime", clientModifiedTime.getText(), 2);

		// The template is the first entry of resources, so an earlier listing decides which
		// folder's properties are copied.
		if (includeFolderProperties && resources.size() > 0)
		{
			DriveFile template = (DriveFile)resources.elementAt(0);
			// The template's time is used only when no client time was set; otherwise empty text
			// is passed for it.
			writeValue("createdTime", clientCreatedTime.length() > 0 ? "" : template.getCreatedTime(), 2);
			writeValue("description", template.getDescription(), 2);
			writeValue("modifiedTime", clientModifiedTime.length() > 0 ? "" : template.getModifiedTime(), 2);
			writeValue("starred", template.isStarred() ? "true" : "", 4);
		}

		writer.endObject();
		sendRequest("/drive/v3/files", 2, writer.getJson());
		selectPath("/json/id");
		return getString();
	}

	/**
	 * requestId is required and sent as a query parameter, separately from the JSON body that
	 * carries the name.
	 */
	public String createSharedDrive(String name, String requestId)
	{
		requireValue(name, "Must specify a name when calling this method.");

		requireValue(requestId, "Must specify a non-empty request Id when calling this method.");

		addQueryParam("requestId", requestId);
		resetWriter();
		writer.beginObject();
		writeString("kind", "drive#drive");
		writeString("name", name);
		writer.endObject();
		sendRequest("/drive/v3/drives", 2, writer.getJson());
		selectPath("/json/id");
		return getString();
	}

	/**
	 * Deletes the resource, or only the revision named by RevisionId when that is set.
	 */
	public void deleteResource(String resourceId)
	{
		TextBuffer url = new TextBuffer();

		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(resourceId);
		addQueryParam("supportsAllDrives", "true");

		// The revision segment is appended to the path after the query parameter is added;
		// parameters are kept apart from the path until buildUrl joins them.
		if (revisionId.length() > 0)
		{
			url.appendText("/revisions/");
			url.appendEncoded(revisionId.getText());
		}

		sendRequest(url.getText(), 6, "");
	}

	public void deleteSharedDrive(String driveId)
	{
		TextBuffer url = new TextBuffer();

		requireId(driveId, "Must specify a shared drive Id when calling this method.", true);

		url.set("/drive/v3/drives");
		url.appendChar('/');
		url.appendEncoded(driveId);
		sendRequest(url.getText(), 6, "");
	}

	/**
	 * Loads mimeType and size first to choose between export and plain download. With no
	 * exportMimeType, resolveExportMimeType maps native document types to an export type and
	 * extension and clears it for other files, which then go to downloadContent.
	 */
	public void downloadFile(String resourceId, String exportMimeType)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		DriveFile resourceFile = new DriveFile();
		loadResourceFields(resourceId, "mimeType,size", resourceFile);

		// Type 1 is what parseFile assigns to the folder mime type; folders throw code 607.
		if (resourceFile.getType() == 1)
			throw new ProtocolException(607, "The specified resource is a folder and cannot be downloaded.");

		TextBuffer mimeType = new TextBuffer();
		TextBuffer extension = new TextBuffer();

		mimeType.set(exportMimeType);

		if (mimeType.length() == 0)
		{
			mimeType.set(resourceFile.getMimeType());
			resolveExportMimeType(mimeType, extension);
		}

		// A caller-supplied exportMimeType leaves extension empty, so the local file keeps its
		// name and the file is exported directly.
		if (mimeType.length() > 0)
		{
			// Appends the export extension when the local file name does not already end with it,
			// compared in lower case: "report" becomes "report.docx" with the default Docs format,
			// while "Report.DOCX" is left as it is.
			if (localFile.length() > 0 && extension.length() > 0)
			{
				TextBuffer ext1 = new TextBuffer();
				TextBuffer ext2 = new TextBuffer();

				ext1.set(localFile.getValue());
				ext2.appendBuffer(extension);
				ext1.toLower();
				ext2.toLower();

				if (!ext1.endsWith(ext2.getText()))
				{
					localFile.append(extension.getText());
					applyLocalFile(localFile);
				}
			}

			exportFile(resourceId, mimeType.getText());
		}
		else
			downloadContent(resourceId, resourceFile.getSize());
	}

	/**
	 * Sends a bodiless request with method code 6 to the trash path, the code processPermission
	 * uses for deletes.
	 */
	public void emptyTrash()
	{
		TextBuffer url = new TextBuffer();

		url.set("/drive/v3/files");
		url.appendText("/trash");
		sendRequest(url.getText(), 6, "");
	}

	/**
	 * Requests only the quota and user fields it reads, unless RequestedFields overrides them
	 * through setFields.
	 */
	public void fetchAboutInfo()
	{
		setFields("canCreateDrives,storageQuota(usageInDrive,limit,usage,usageInDriveTrash),user(emailAddress,displayName,permissionId)");
		sendRequest("/drive/v3/about", 1, "");
		// Reset happens after the request succeeds, so a failed call keeps the previous values,
		// while fields missing from a reply stay at their reset defaults.
		aboutInfo.reset();

		if (hasPath("/json/canCreateDrives"))
			aboutInfo.setCanCreateDrives(getBoolean());

		if (hasPath("/json/storageQuota/usageInDrive"))
			aboutInfo.setUsageInDrive(getLong());

		if (hasPath("/json/user/emailAddress"))
			aboutInfo.setUserEmail(getString());

		if (hasPath("/json/user/displayName"))
			aboutInfo.setUserDisplayName(getString());

		if (hasPath("/json/user/permissionId"))
			aboutInfo.setUserPermissionId(getString());

		if (hasPath("/json/storageQuota/limit"))
			aboutInfo.setStorageLimit(getLong());

		if (hasPath("/json/storageQuota/usage"))
			aboutInfo.setStorageUsage(getLong());

		if (hasPath("/json/storageQuota/usageInDriveTrash"))
			aboutInfo.setUsageInDriveTrash(getLong());
	}

	/**
	 * Stores the reply's startPageToken through setPageToken, which also clears any changes page
	 * token.
	 */
	public void fetchStartPageToken()
	{
		TextBuffer url = new TextBuffer();

		url.set("/drive/v3/changes");
		url.appendText("/startPageToken");
		addQueryParam("supportsAllDrives", "true");
		// With a shared drive id set, the token is for that drive's change log.
		addQueryParamIfNotEmpty("driveId", sharedDriveId.getText());
		sendRequest(url.getText(), 1, "");
		selectPath("/json/startPageToken");
		setPageToken(getString());
	}

	/**
	 * Replaces the permissions list with this single permission and clears the permissions page
	 * token, so no later page is expected.
	 */
	public void getPermission(String resourceId, String permissionId)
	{
		TextBuffer url = new TextBuffer();

		requireId(resourceId, "Must specify a file, folder, or shared drive Id when calling this method.", true);

		requireId(permissionId, "Must specify a permission Id when calling this method.", true);

		PermissionInfo permissionToInsert = new PermissionInfo();

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(resourceId);
		url.appendText("/permissions/");
		url.appendEncoded(permissionId);
		addQueryParam("supportsAllDrives", "true");
		setFields("allowFileDiscovery,domain,emailAddress,id,role,type");
		addQueryParamIf(useDomainAdminAccess, "useDomainAdminAccess", "true");
		sendRequest(url.getText(), 1, "");
		// parsePermission sets the operation to 0, so updatePermissions skips this entry until the
		// caller marks it for a change.
		parsePermission("/json", permissionToInsert);
		permissions.clear();
		setPermissionsPageToken("");
		permissions.addElement(permissionToInsert);
		firePermissionList(permissionToInsert.getId(), permissionToInsert.getRole(), permissionToInsert.getGranteeType(), permissionToInsert.getEmailAddress(), permissionToInsert.getDomain(), permissionToInsert.isAllowFileDiscovery());
	}

	/**
	 * Loads each comma-separated id with its own request and replaces resources with the results
	 * in id order; with RevisionId set, each id is read as a revision of that file.
	 */
	public void fetchFiles(String compoundId)
	{
		int i;
		boolean isRevisions;
		TextBuffer query = new TextBuffer();
		StringList ids = new StringList();

		isRevisions = (revisionId.length() > 0);
		splitList(compoundId, ",", ids);

		try
		{
			// Results are gathered here first, so a failure on any id throws before resources is
			// cleared and the previous list survives.
			Vector fetchedFiles = new Vector();

			for (i = 0; i < ids.count(); i++)
			{
				DriveFile driveFile = new DriveFile();

				// With the "default" setting each mode uses its own field list; any other
				// RequestedFields text is sent as it stands.
				if (requestedFields.equalsText("default"))
					query.set(isRevisions ? "id,mimeType,modifiedTime,originalFilename,md5Checksum,size" : 
						"copyRequiresWriterPermission,createdTime,description,fullFileExtension,iconLink,id,md5Checksum,mimeType,modifiedTime,name,originalFilename,owners(displayName,emailAddress),parents,driveId,resourceKey,size,starred,trashed,viewedByMe,webViewLink");
				else
					query.set(requestedFields.getText());

				loadResourceFields(ids.get(i), query.getText(), driveFile);
				fetchedFiles.addElement(driveFile);
			}

			// Both branches clear resources; only the page token reset differs, since the old
			// token belongs to a listing this replaces.
			if (isRevisions)
			{
				resources.clear();
				setRevisionsPageToken("");
			}
			else
			{
				resources.clear();
				setSearchPageToken("");
			}

			for (i = 0; i < fetchedFiles.size(); i++)
			{
				DriveFile df = (DriveFile)fetchedFiles.elementAt(i);
				resources.addElement(df);
				fireResourceList(df.getId(), df.getName(), df.getFileExtension(), df.getDescription(), df.getType(), df.getDriveId(), df.getCreatedTime(), df.getModifiedTime(), df.getSize(), df.isTrashed());
			}
		}
		finally
		{
			// Runs cleanup even when a load throws.
			cleanup();
		}
	}

	/**
	 * Replaces sharedDrives with this one drive and clears the drives page token.
	 */
	public void getSharedDrive(String driveId)
	{
		TextBuffer url = new TextBuffer();

		requireId(driveId, "Must specify a shared drive Id when calling this method.", true);

		SharedDriveInfo driveToInsert = new SharedDriveInfo();

		url.set("/drive/v3/drives");
		url.appendChar('/');
		url.appendEncoded(driveId);
		setFields("capabilities,createdTime,hidden,id,name,restrictions");
		addQueryParamIf(useDomainAdminAccess, "useDomainAdminAccess", "true");
		sendRequest(url.getText(), 1, "");
		parseSharedDrive("/json", driveToInsert);
		sharedDrives.clear();
		setDrivesPageToken("");
		sharedDrives.addElement(driveToInsert);
		fireSharedDriveList(driveToInsert.getId(), driveToInsert.getName(), driveToInsert.getCreatedTime(), driveToInsert.isHidden(), driveToInsert.getCapabilities(), driveToInsert.getRestrictions());
	}

	public void checkResumableUpload()
	{
		TextBuffer oldHeaders = new TextBuffer();
		TextBuffer temp = new TextBuffer();

		requireValue(resumeUrl.getText(), "ResumeURL must be set before calling this method.");

		int oldWriteStreamMode = getWriteStreamMode();

		oldHeaders.set(getOtherHeaders());

		temp.appendText("Content-Length: 0\r\n");
		temp.appendText("Content-Range: bytes */*\r\n");

		setWriteStreamMode(0);
		setOtherHeaders(temp.getText());

		try
		{
			// Makes buildUrl use resumeUrl as a full address, without the hostName prefix.
			uploading = true;
			sendRequest(resumeUrl.getText(), 5, "");
		}
		catch (ProtocolException e)
		{
			if (checkResumeOffset() > 0) throw e;
		}
		finally
		{
			setWriteStreamMode(oldWriteStreamMode);
			setOtherHeaders(oldHeaders.getText());
			uploading = false;
		}
	}

	/**
	 * Reads one page of changes; with no token of either kind it first fetches a start token, so a
	 * first call lists only changes after that point.
	 */
	public void listChanges()
	{
		if (changesPageToken.length() == 0 && pageToken.length() == 0)
			fetchStartPageToken();

		// The changes token wins when both are set, although the setters normally keep only one
		// non-empty.
		addQueryParam("pageToken", changesPageToken.length() > 0 ? changesPageToken.getText() : pageToken.getText());
		addQueryParam("supportsAllDrives", "true");

		if (includeItemsFromAllDrives)
		{
			addQueryParam("includeItemsFromAllDrives", "true");
			addQueryParamIfNotEmpty("driveId", sharedDriveId.getText());
		}

		addIntQueryParamIf(maxResults != -1, "pageSize", maxResults);
		sendRequest("/drive/v3/changes", 1, "");
		// The token is tested before it is replaced below, so a non-empty value means this call
		// continued a page; with appendResults set, that page's changes are added to the earlier
		// ones.
		if (!appendResults || changesPageToken.length() == 0) changes.clear();
		parseChanges();

		// nextPageToken continues the current listing, while newStartPageToken marks the end and
		// becomes pageToken for the next poll.
		if (hasPath("/json/nextPageToken"))
			setChangesPageToken(getString());
		else if (hasPath("/json/newStartPageToken"))
			setPageToken(getString());
	}

	/**
	 * Lists the files whose parents include any of the comma-separated folder ids, into pageItems
	 * and paged by filesPageToken.
	 */
	public void listChildren(String compoundId)
	{
		TextBuffer q = new TextBuffer();
		StringList list = new StringList();

		splitList(compoundId, ",", list);

		if (list.count() == 0)
			throw new ProtocolException(604, "Must supply at least one folder Id when calling this method.");

		// Builds an OR of parent tests: ids "a,b" give "'a' in parents or 'b' in parents".
		for (int i = 0; i < list.count(); i++)
		{
			if (i > 0) q.appendText(" or ");
			q.appendChar('\'');
			q.appendText(list.get(i));
			q.appendText("' in parents");
		}

		putParam(queryParams, "q", q.getText(), true);
		listFiles(true);
	}

	/**
	 * Reads the resource's parents and fetches each of them with fetchFiles, so resources ends up
	 * holding the parent folders.
	 */
	public void listParents(String resourceId)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		DriveFile fileToUpdate = new DriveFile();

		try
		{
			// Pending parameters are cleared first and keepParams is held across both steps; the
			// finally block always drops it again.
			keepParams = true;
			clearRequestParams();
			loadResourceFields(resourceId, "parents", fileToUpdate);
			fetchFiles(fileToUpdate.getParents());
		}
		finally
		{
			keepParams = false;
		}
	}

	/**
	 * Lists one page of permissions on the resource and stores the next page token, or empty text
	 * when the reply has none.
	 */
	public void listPermissions(String resourceId)
	{
		TextBuffer url = new TextBuffer();

		requireId(resourceId, "Must specify a file, folder, or shared drive Id when calling this method.", true);

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(resourceId);
		url.appendText("/permissions");
		addQueryParam("supportsAllDrives", "true");
		setFields("permissions(allowFileDiscovery,domain,emailAddress,id,role,type),nextPageToken");
		addQueryParamIfNotEmpty("pageToken", permissionsPageToken.getText());
		addIntQueryParamIf(maxPermissionResults != -1, "pageSize", maxPermissionResults);
		addQueryParamIf(useDomainAdminAccess, "useDomainAdminAccess", "true");
		sendRequest(url.getText(), 1, "");
		// Entries are kept for appending only when continuing from a page token.
		if (!appendResults || permissionsPageToken.length() == 0) permissions.clear();
		parsePermissions();
		setPermissionsPageToken(hasPath("/json/nextPageToken") ? getString() : "");
	}

	/**
	 * Lists through listFiles with searchPageToken, filling resources.
	 */
	public void listResources()
	{
		listFiles(false);
	}

	/**
	 * Lists revisions into resources as type-2 entries, replacing earlier resources unless
	 * appending to a continued page.
	 */
	public void listRevisions(String resourceId)
	{
		requireId(resourceId, "Must specify a file Id when calling this method.", true);

		TextBuffer url = new TextBuffer();

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(resourceId);
		url.appendText("/revisions");
		addIntQueryParamIf(revisionsPageSize != -1, "pageSize", revisionsPageSize);
		addQueryParamIfNotEmpty("pageToken", revisionsPageToken.getText());
		setFields("revisions(id,mimeType,modifiedTime,originalFilename,md5Checksum,size),nextPageToken");
		sendRequest(url.getText(), 1, "");
		if (!appendResults || revisionsPageToken.length() == 0) resources.clear();
		parseRevisions();
		setRevisionsPageToken(hasPath("/json/nextPageToken") ? getString() : "");
	}

	/**
	 * Same paging pattern as listPermissions, using drivesPageToken and sharedDrives.
	 */
	public void listSharedDrives()
	{
		setFields("drives(capabilities,createdTime,hidden,id,name,restrictions),nextPageToken");
		addQueryParamIfNotEmpty("pageToken", drivesPageToken.getText());
		addIntQueryParamIf(maxSharedDriveResults != -1, "pageSize", maxSharedDriveResults);
		addQueryParamIf(useDomainAdminAccess, "useDomainAdminAccess", "true");
		sendRequest("/drive/v3/drives", 1, "");
		if (!appendResults || drivesPageToken.length() == 0) sharedDrives.clear();
		parseSharedDrives();
		setDrivesPageToken(hasPath("/json/nextPageToken") ? getString() : "");
	}

	/**
	 * Reads the current parents, then removes all of them and adds the new ones in one request:
	 * with parents "p1,p2" and parentIds "p3", removeParents is "p1,p2" and addParents is "p3".
	 */
	public void moveResource(String resourceId, String parentIds)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		DriveFile template = new DriveFile();

		try
		{
			keepParams = true;
			clearRequestParams();
			loadResourceFields(resourceId, "parents", template);
			updateParents(resourceId, template.getParents(), parentIds);
		}
		finally
		{
			keepParams = false;
		}
	}

	/**
	 * Removes the given parents while adding none; an empty list sends nothing.
	 */
	public void removeParents(String resourceId, String parentIds)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		updateParents(resourceId, parentIds, "");
	}

	/**
	 * Operation 3 falls into processPermission's last case, which sends method code 6 with the id
	 * in the path.
	 */
	public void removeSharedDriveMember(String driveId, String permissionId)
	{
		requireId(driveId, "Must specify a shared drive Id when calling this method.", true);

		requireId(permissionId, "Must specify a permission Id when calling this method.", true);

		PermissionInfo permissionToInsert = new PermissionInfo();
		permissionToInsert.setId(permissionId);
		permissionToInsert.setOperation(3);
		processPermission(driveId, permissionToInsert);
	}

	/**
	 * Sets trashed to false through the same PATCH used for trashing.
	 */
	public void restoreResource(String resourceId)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		setTrashed(resourceId, false);
	}

	/**
	 * Sends any request under /drive/v3; only the method codes listed in the error message are
	 * accepted. A relative path gets a slash, so "files" becomes "/drive/v3/files". The body is
	 * read into uploadContent, and a JSON reply is also loaded so the path-based getters can read
	 * it.
	 */
	public void sendCustomRequest(String httpMethod, String requestPath, String postData)
	{
		TextBuffer url = new TextBuffer();

		int method = parseHttpMethod(httpMethod, 1);

		if (method != 1 && method != 3 && method != 2 
			&& method != 5 && method != 7 
			&& method != 6)
		{
			throw new ProtocolException(202, "HttpMethod must be GET, HEAD, POST, PUT, PATCH, or DELETE.");
		}

		// The length check runs before charAt(0), so an empty or null path throws 202 instead of
		// failing on the index.
		if (lengthOf(requestPath) == 0)
			throw new ProtocolException(202, "RequestPath must not be empty.");

		url.set("/drive/v3");

		if (requestPath.charAt(0) != '/') url.appendChar('/');
		url.appendText(requestPath);
		setTransferOptions(false, -1L, false);
		performRequest(url.getText(), method, postData, false);
		readResponse(uploadContent, false);

		if (isJsonResponse())
		{
			TextBuffer buf = new TextBuffer();
			getResponseText(buf);
			loadJson(buf);
		}
	}

	/**
	 * Posts to the drive's hide or unhide sub-path with no body.
	 */
	public void setSharedDriveHidden(String driveId, boolean hideValue)
	{
		TextBuffer url = new TextBuffer();

		requireId(driveId, "Must specify a shared drive Id when calling this method.", true);

		url.set("/drive/v3/drives");
		url.appendChar('/');
		url.appendEncoded(driveId);
		url.appendText(hideValue ? "/hide" : "/unhide");
		sendRequest(url.getText(), 2, "");
	}

	public void trashResource(String resourceId)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		setTrashed(resourceId, true);
	}

	/**
	 * Sends each permission whose operation is not 0, in list order. processPermission resets each
	 * sent entry to 0, so after a failure at index 2 the thrown message names "index 2" and a
	 * later call resends only the entries not yet done.
	 */
	public void updatePermissions(String resourceId)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		// Parameters are cleared once before the loop and keepParams is held during it; it is
		// dropped both on error and after the loop.
		clearRequestParams();
		keepParams = true;
		int i = 0;

		while (i < permissions.size())
		{
			PermissionInfo permission = (PermissionInfo)permissions.elementAt(i);

			try
			{
				processPermission(resourceId, permission);
				i++;
			}
			catch(Exception e)
			{
				keepParams = false;

				TextBuffer buf = new TextBuffer();
				buf.set("The following error occurred while processing the Permission item at index ");
				buf.appendInt(i);
				buf.appendText(": ");
				buf.appendText(ProtocolException.getErrorMessage(e));
				// Keeps the original error code and prefixes its message with the failing index.
				throw new ProtocolException(ProtocolException.codeOf(e), buf.getText());
			}
		}

		keepParams = false;
	}

	/**
	 * Finds the resource by id in resources and sends its metadata, plus any content in
	 * uploadContent or the input stream, as an update; an id not present in the list throws 604.
	 */
	public void updateResource(String resourceId)
	{
		requireId(resourceId, "Must specify a resource Id when calling this method.", true);

		DriveFile dfToSend = findResource(resourceId);

		if (dfToSend == null)
		{
			TextBuffer buf = new TextBuffer();
			buf.set("Could not find an item in the Resource");
			buf.appendText("s collection property");
			buf.appendText(" with the specified resource Id.");
			throw new ProtocolException(604, buf.getText());
		}

		uploadResource("", "", dfToSend, true);
	}

	/**
	 * Renames the drive and sets or clears restriction flags in one PATCH. Bits 1, 2, 4 and 8 map
	 * to the four restrictions, the same bits parseSharedDrive reads back.
	 */
	public void updateSharedDrive(String driveId, String name, int setRestrictions, int unsetRestrictions)
	{
		TextBuffer content = new TextBuffer();

		requireId(driveId, "Must specify a shared drive Id when calling this method.", true);

		// With nothing to change the method returns without sending a request.
		if (lengthOf(name) == 0 && setRestrictions == 0 && unsetRestrictions == 0) return;

		// Any bit above 8 fails: 16 | 0xF gives 0x1F, not 0xF, so 16 is rejected with 202.
		if ((setRestrictions | 0xF) != 0xF)
			throw new ProtocolException(202, "Invalid flag present in SetRestrictions value.");

		if ((unsetRestrictions | 0xF) != 0xF)
			throw new ProtocolException(202, "Invalid flag present in UnsetRestrictions value.");

		if ((setRestrictions & unsetRestrictions) != 0)
			throw new ProtocolException(202, "No flag may be present in both SetRestrictions and UnsetRestrictions.");

		content.set("/drive/v3/drives");
		content.appendChar('/');
		content.appendEncoded(driveId);
		addQueryParamIf(useDomainAdminAccess, "useDomainAdminAccess", "true");
		resetWriter();
		writer.beginObject();
		writeValue("name", name, 2);

		if (setRestrictions != 0 || unsetRestrictions != 0)
		{
			writer.writeName("restrictions");
			writer.beginObject();
			// Only flags named in either mask are written. For set 5 and unset 2 the mask is 7:
			// adminManagedRestrictions and domainUsersOnly become true,
			// copyRequiresWriterPermission false, and driveMembersOnly is left out.
			int mask = setRestrictions | unsetRestrictions;

			if (hasFlag(mask, 1))
				writeBoolean("adminManagedRestrictions", 
					hasFlag(setRestrictions, 1));

			if (hasFlag(mask, 2))
				writeBoolean("copyRequiresWriterPermission", 
					hasFlag(setRestrictions, 2));

			if (hasFlag(mask, 4))
				writeBoolean("domainUsersOnly", hasFlag(setRestrictions, 4));

			if (hasFlag(mask, 8))
				writeBoolean("driveMembersOnly", hasFlag(setRestrictions, 8));

			writer.endObject();
		}

		writer.endObject();
		sendRequest(content.getText(), 7, writer.getJson());
	}

	/**
	 * Changes the role of an existing member, using the same role rule as addSharedDriveMember.
	 */
	public void updateSharedDriveMember(String driveId, String permissionId, int role)
	{
		requireId(driveId, "Must specify a shared drive Id when calling this method.", true);

		requireId(permissionId, "Must specify a permission Id when calling this method.", true);

		if (role < 0 || role > 5 || role == 3)
			throw new ProtocolException(202, "Invalid role, must be 0, 1, 2, 4, or 5.");

		PermissionInfo permissionToInsert = new PermissionInfo();
		permissionToInsert.setId(permissionId);
		permissionToInsert.setRole(role);
		permissionToInsert.setOperation(2);
		processPermission(driveId, permissionToInsert);
	}

	/**
	 * Creates a new file with the given name and mime type through uploadResource's create path,
	 * taking metadata from the first entry of resources when there is one, then writes the new id
	 * into that entry and returns it.
	 */
	public String renameResource(String name, String mimeType)
	{
		requireValue(name, "Must specify a file name to use as the new resource name when calling this method.");

		DriveFile template = resources.size() > 0 ? (DriveFile)resources.elementAt(0) : null;
		uploadResource(name, mimeType, template, false);
		selectPath("/json/id");

		if (template != null)
			template.setId(getString());

		return getString();
	}

	/**
	 * Sends the caller's field list when RequestedFields is "default", otherwise the
	 * RequestedFields text, which sends no fields parameter when empty.
	 */
	private void setFields(String fieldValue)
	{
		if (requestedFields.equalsText("default"))
			addQueryParam("fields", fieldValue);
		else
			addQueryParamIfNotEmpty("fields", requestedFields.getText());
	}

	/**
	 * Operation 0 sends nothing, 1 inserts, 2 updates, and any other value deletes. Update and
	 * delete address the permission by id in the path; only insert and update write a body.
	 */
	private void processPermission(String resourceId, PermissionInfo permissionToInsert)
	{
		int operationType = permissionToInsert.getOperation();

		if (operationType == 0)
			return;

		TextBuffer url = new TextBuffer();

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(resourceId);
		url.appendText("/permissions");

		if (operationType >= 2)
		{
			url.appendChar('/');
			url.appendEncoded(permissionToInsert.getId());
		}

		addQueryParam("supportsAllDrives", "true");
		addQueryParamIf(useDomainAdminAccess, "useDomainAdminAccess", "true");
		resetWriter();

		if (operationType == 1 || operationType == 2)
		{
			addQueryParamIf(transferOwnership, "transferOwnership", "true");

			TextBuffer buf = new TextBuffer();

			writer.beginObject();
			getRoleName(permissionToInsert.getRole(), buf);
			writeString("role", buf.getText());

			if (operationType == 1)
			{
				getGranteeTypeName(permissionToInsert.getGranteeType(), buf);
				writeString("type", buf.getText());

				// Grantee types 0 and 1 are identified by email, 2 by domain, and both 2 and 3
				// carry allowFileDiscovery.
				if (permissionToInsert.getGranteeType() <= 1)
					writeString("emailAddress", permissionToInsert.getEmailAddress());
				else
				{
					if (permissionToInsert.getGranteeType() == 2)
						writeString("domain", permissionToInsert.getDomain());

					writeBoolean("allowFileDiscovery", permissionToInsert.isAllowFileDiscovery());
				}
			}

			writer.endObject();
		}

		// Insert is POST, update is PATCH, anything else is DELETE.
		int method = 
			operationType == 1 ? 2 
			: (operationType == 2 ? 7 : 6);
		sendRequest(url.getText(), method, writer.getJson());
		// Marks the entry as done so updatePermissions will not send it again.
		permissionToInsert.setOperation(0);

		if (operationType == 1)
		{
			selectPath("/json/id");
			permissionToInsert.setId(getString());
		}
	}

	/**
	 * Writes a file metadata body for uploadResource, with template values where given and the
	 * client times last. Parents and created time come from the template only on create; trashed
	 * is written only on update.
	 */
	private void writeResourceJson(String name, String mimeType, DriveFile template, boolean isUpdate)
	{
		resetWriter();
		writer.beginObject();
		writeString("kind", "drive#file");
		writeString("name", name);
		writeValue("mimeType", mimeType, 2);

		if (template != null)
		{
			// Type 1 is a folder, for which the copy flag is not written.
			if (template.getType() != 1)
				writeBoolean("copyRequiresWriterPermission", template.getCopyFlag());

			writeValue("description", template.getDescription(), 2);
			// Template times are used only when the matching client time is empty; otherwise the
			// client time written below is the one that counts.
			writeValue("modifiedTime", clientModifiedTime.length() > 0 ? "" : template.getModifiedTime(), 2);
			writeBoolean("starred", template.isStarred());

			if (!isUpdate)
			{
				StringList list = new StringList();
				writeValue("createdTime", clientCreatedTime.length() > 0 ? "" : template.getCreatedTime(), 2);
				splitList(template.getParents(), ",", list);
				writeList("parents", list, 2);
			}

			if (isUpdate)
				writeBoolean("trashed", template.isTrashed());
		}

		if (!isUpdate)
			writeValue("createdTime", clientCreatedTime.getText(), 2);

		writeValue("modifiedTime", clientModifiedTime.getText(), 2);
		writer.endObject();
	}

	/**
	 * Downloads the file or revision as raw media into the configured target, then reads the reply
	 * into uploadContent. When resumeOffset is above zero, a Range header resumes from that byte:
	 * an offset of 1000 adds "Range: bytes=1000-".
	 */
	private void downloadContent(String resourceId, long size)
	{
		TextBuffer url = new TextBuffer();
		TextBuffer temp = new TextBuffer();
		TextBuffer oldHeaders = new TextBuffer();

		try
		{
			url.set("/drive/v3/files");
			url.appendChar('/');
			url.appendEncoded(resourceId);
			addQueryParam("alt", "media");
			addQueryParam("supportsAllDrives", "true");
			setBinaryResponse(true);

			if (revisionId.length() > 0)
			{
				url.appendText("/revisions/");
				url.appendEncoded(revisionId.getText());
			}

			if (resumeOffset > 0L)
			{
				temp.set(getOtherHeaders());
				oldHeaders.set(getOtherHeaders());

				// Keeps the existing headers and adds a CRLF before appending, so the Range line
				// starts on its own line.
				if (temp.length() > 0 && !temp.endsWith("\r\n")) temp.appendText("\r\n");
				temp.appendText("Range: bytes=");
				temp.appendLong(resumeOffset);
				temp.appendText("-\r\n");
				setOtherHeaders(temp.getText());
			}

			prepareDownload(true, size);
			performRequest(url.getText(), 1, "", false);
		}
		finally
		{
			// Restores the headers saved before the Range line was added, then ends the download
			// even if the request failed.
			setOtherHeaders(oldHeaders.getText());
			endDownload();
		}

		readResponse(uploadContent, true);
	}

	/**
	 * Makes two requests to the export path: one with method code 3 and the Range and
	 * identity-encoding headers to learn the Content-Length, then the real transfer sized by that
	 * header.
	 */
	private void exportFile(String resourceId, String mimeType)
	{
		beginDownload();
		TextBuffer url = new TextBuffer();

		try
		{
			url.set("/drive/v3/files");
			url.appendChar('/');
			url.appendEncoded(resourceId);
			url.appendText("/export");
			addQueryParam("mimeType", mimeType);
			addQueryParam("supportsAllDrives", "true");
			addRequestHeader("Range", "bytes=0-");
			addRequestHeader("Accept-Encoding", "identity");
			// The flag is held only around the first request, so the cleanup that executeRequest
			// runs is skipped before the Content-Length header is read below.
			exporting = true;
			performRequest(url.getText(), 3, "", false);
			exporting = false;
			prepareDownload(false, parseLong(getResponseHeader("Content-Length")));
			performRequest(url.getText(), 1, "", false);
		}
		finally
		{
			exporting = false;
			endDownload();
		}

		// With neither a local file nor an output stream, the exported bytes go to uploadContent.
		if (localFile.length() == 0 && outputStream == null)
			readDownload(uploadContent);
	}

	/**
	 * Returns the first entry in resources whose id matches, or null when none does.
	 */
	protected DriveFile findResource(String itemId)
	{
		DriveFile df;

		for (int i = 0; i < resources.size(); i++)
		{
			df = (DriveFile)resources.elementAt(i);
			if (compareValues(itemId, df.getId()) == 0) return df;
		}

		return null;
	}

	/**
	 * The change type "drive" maps to 1; every other value, missing text included, maps to 0.
	 */
	private int parseChangeType(String changeType)
	{
		return compareValues(changeType, "drive") == 0 ? 1 : 0;
	}

	private void getCorporaName(int scope, TextBuffer target)
	{
		switch(scope)
		{
			case 1:
				target.set("domain");
				break;
			case 2:
				target.set("drive");
				break;
			case 3:
				target.set("allDrives");
				break;
			default:
				target.set("user");
				break;
		}
	}

	/**
	 * Builds a file name with the export extension for native document types: name "Budget" with
	 * the spreadsheet mime type and the default xlsx format gives "Budget.xlsx", while a name
	 * already ending in ".xlsx" in any case is left alone.
	 */
	private void buildFileName(DriveFile template, TextBuffer target)
	{
		TextBuffer ext1 = new TextBuffer();
		TextBuffer ext2 = new TextBuffer();

		target.set(template.getName());
		ext1.set(template.getMimeType());

		// Other mime types are cleared by resolveExportMimeType, so their names are returned
		// unchanged, as is an empty name.
		if (target.length() > 0 && ext1.length() > 0)
		{
			resolveExportMimeType(ext1, ext2);

			if (ext1.length() > 0 && ext2.length() > 0)
			{
				TextBuffer tempExt1 = new TextBuffer();
				TextBuffer tempExt2 = new TextBuffer();

				tempExt1.appendBuffer(target);
				tempExt2.appendBuffer(ext2);
				tempExt1.toLower();
				tempExt2.toLower();

				if (!tempExt1.endsWith(tempExt2.getText())) target.appendText(ext2.getText());
			}
		}
	}

	/**
	 * Unknown role text maps to 0, which getRoleName writes back as "reader".
	 */
	private int parseRole(String userRole)
	{
		int result = 
			compareValues(userRole, "organizer") == 0 ? 5 
			: (compareValues(userRole, "fileOrganizer") == 0 ? 4 
			: (compareValues(userRole, "owner") == 0 ? 3 
			: (compareValues(userRole, "writer") == 0 ? 2 
			: (compareValues(userRole, "commenter") == 0 ? 1 
			: 0))));
		return result;
	}

	private void getRoleName(int role, TextBuffer target)
	{
		switch(role)
		{
			case 1:
				target.set("commenter");
				break;
			case 2:
				target.set("writer");
				break;
			case 3:
				target.set("owner");
				break;
			case 4:
				target.set("fileOrganizer");
				break;
			case 5:
				target.set("organizer");
				break;
			default:
				target.set("reader");
				break;
		}
	}

	/**
	 * Unknown grantee text maps to 0, the "user" type.
	 */
	private int parseGranteeType(String granteeType)
	{
		int result = 
			compareValues(granteeType, "anyone") == 0 ? 3 
			: (compareValues(granteeType, "domain") == 0 ? 2 
			: (compareValues(granteeType, "group") == 0 ? 1 : 0));
		return result;
	}

	private void getGranteeTypeName(int granteeType, TextBuffer target)
	{
		switch(granteeType)
		{
			case 1:
				target.set("group");
				break;
			case 2:
				target.set("domain");
				break;
			case 3:
				target.set("anyone");
				break;
			default:
				target.set("user");
				break;
		}
	}

	/**
	 * Loads the given fields into the template with pending parameters cleared first and
	 * keepParams held for the request, dropping it afterwards even on failure.
	 */
	protected void fetchResource(String resourceId, String fields, DriveFile template)
	{
		try
		{
			keepParams = true;
			clearRequestParams();
			loadResourceFields(resourceId, fields, template);
		}
		finally
		{
			keepParams = false;
		}
	}

	/**
	 * Empty fields send no fields parameter; with RevisionId set the revision is read and parsed
	 * as a type-2 entry, without the supportsAllDrives parameter.
	 */
	private void loadResourceFields(String fileId, String fields, DriveFile template)
	{
		TextBuffer url = new TextBuffer();

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(fileId);
		addQueryParamIfNotEmpty("fields", fields);

		if (revisionId.length() > 0)
		{
			url.appendText("/revisions/");
			url.appendEncoded(revisionId.getText());
		}
		else
			addQueryParam("supportsAllDrives", "true");

		sendRequest(url.getText(), 1, "");

		if (revisionId.length() > 0)
			parseRevision("/json", template);
		else
			parseFile("/json", template);
	}

	/**
	 * Sends one files listing built from scope, mode, limits and page token. With resumingSearch,
	 * results go to pageItems under filesPageToken, otherwise to resources under searchPageToken.
	 */
	private void listFiles(boolean resumingSearch)
	{
		// Scope 2 names a single shared drive, so an empty sharedDriveId throws 604 before
		// anything is sent.
		if (listResourcesScope == 2 && sharedDriveId.length() == 0)
			throw new ProtocolException(604, "SharedDrive must be set to a valid shared drive Id when ListResourcesScope is set to 2.");

		TextBuffer tempCorpora = new TextBuffer();
		addQueryParam("supportsAllDrives", "true");
		getCorporaName(listResourcesScope, tempCorpora);
		addQueryParam("corpora", tempCorpora.getText());
		setFields("files(copyRequiresWriterPermission,createdTime,description,fullFileExtension,iconLink,id,md5Checksum,mimeType,modifiedTime,name,originalFilename,owners(displayName,emailAddress),parents,driveId,resourceKey,size,starred,trashed,viewedByMe,webViewLink),nextPageToken,incompleteSearch");
		addQueryParamIfNotEmpty("pageToken", resumingSearch ? filesPageToken.getText() : searchPageToken.getText());
		addIntQueryParamIf(maxResults != -1, "pageSize", maxResults);
		// Scopes 2 and 3 always include items from all drives, whatever IncludeItemsFromAllDrives
		// says.
		addQueryParamIf(listResourcesScope >= 2 || includeItemsFromAllDrives, "includeItemsFromAllDrives", "true");
		addQueryParamIf(listResourcesScope == 2, "driveId", sharedDriveId.getText());

		// The mode filter is added as a separate "q" entry, which mergeQueries combines with any
		// other search text.
		if (listResourcesMode == 1)
		{
			putParam(queryParams, "q", 
				"mimeType != 'application/vnd.google-apps.folder'", true);
		}
		else if (listResourcesMode == 2)
		{
			putParam(queryParams, "q", 
				"mimeType = 'application/vnd.google-apps.folder'", true);
		}

		sendRequest("/drive/v3/files", 1, "");

		if (resumingSearch)
		{
			if (!appendResults || filesPageToken.length() == 0) pageItems.clear();
		}
		else if (!appendResults || searchPageToken.length() == 0)
		{
			resources.clear();
		}

		parseFiles(resumingSearch);

		if (resumingSearch)
			setFilesPageToken(hasPath("/json/nextPageToken") ? getString() : "");
		else
			setSearchPageToken(hasPath("/json/nextPageToken") ? getString() : "");

		// Reads the reply's incompleteSearch flag, defaulting to false when it is missing.
		searchIncomplete = (hasPath("/json/incompleteSearch") && getBoolean());
	}

	/**
	 * Changes parents in one PATCH with removeParents and addParents query values, sending a body
	 * only when clientModifiedTime is set.
	 */
	private void updateParents(String resourceId, String removeIds, String addIds)
	{
		TextBuffer remPList = new TextBuffer();
		TextBuffer adPList = new TextBuffer();

		normalizeList(removeIds, ",", remPList);
		normalizeList(addIds, ",", adPList);

		// When both normalized lists are empty, nothing is sent.
		if (remPList.length() == 0 && adPList.length() == 0) return;

		TextBuffer url = new TextBuffer();

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(resourceId);
		addQueryParam("supportsAllDrives", "true");
		addQueryParam("fields", "id,parents");
		addQueryParamIfNotEmpty("removeParents", remPList.getText());
		addQueryParamIfNotEmpty("addParents", adPList.getText());
		resetWriter();

		if (clientModifiedTime.length() > 0)
		{
			writer.beginObject();
			writeValue("modifiedTime", clientModifiedTime.getText(), 2);
			writer.endObject();
		}

		sendRequest(url.getText(), 7, writer.getJson());
	}

	/**
	 * Walks the changes array by 1-based index, building paths like "/json/changes/[1]", storing
	 * each change and firing it as it is read.
	 */
	private void parseChanges()
	{
		TextBuffer pathToItems = new TextBuffer();
		pathToItems.set("/json/changes");
		selectPath(pathToItems.getText());
		int changesCount = childCount();

		for (int i = 0; i < changesCount; i++)
		{
			ChangeInfo changeToAdd = new ChangeInfo();
			pathToItems.set("/json/changes");
			pathToItems.appendText("/[");
			pathToItems.appendInt(i + 1);
			pathToItems.appendChar(']');
			parseChange(pathToItems.getText(), changeToAdd);
			changes.add(changeToAdd);
			fireChangeList(changeToAdd.getFileId(), changeToAdd.getDriveId(), changeToAdd.isRemoved(), changeToAdd.getTime(), changeToAdd.getChangeType());
		}
	}

	/**
	 * Each field is read only when present, so absent ones keep the ChangeInfo defaults.
	 */
	private void parseChange(String itemPath, ChangeInfo target)
	{
		if (hasChild(itemPath, "/removed"))
			target.setRemoved(getBoolean());

		if (hasChild(itemPath, "/fileId"))
			target.setFileId(getString());

		if (hasChild(itemPath, "/driveId"))
			target.setDriveId(getString());

		if (hasChild(itemPath, "/time"))
			target.setTime(getString());

		if (hasChild(itemPath, "/changeType"))
			target.setChangeType(parseChangeType(getString()));
	}

	/**
	 * Same 1-based walk as parseChanges over "/json/permissions".
	 */
	private void parsePermissions()
	{
		TextBuffer pathToItems = new TextBuffer();
		pathToItems.set("/json/permissions");
		selectPath(pathToItems.getText());
		int permCount = childCount();

		for (int i = 0; i < permCount; i++)
		{
			PermissionInfo toAdd = new PermissionInfo();
			pathToItems.set("/json/permissions");
			pathToItems.appendText("/[");
			pathToItems.appendInt(i + 1);
			pathToItems.appendChar(']');
			parsePermission(pathToItems.getText(), toAdd);
			permissions.add(toAdd);
			firePermissionList(toAdd.getId(), toAdd.getRole(), toAdd.getGranteeType(), toAdd.getEmailAddress(), toAdd.getDomain(), toAdd.isAllowFileDiscovery());
		}
	}

	/**
	 * Parsed entries start with operation 0, meaning nothing is pending for updatePermissions.
	 */
	private void parsePermission(String itemPath, PermissionInfo target)
	{
		target.setOperation(0);

		if (hasChild(itemPath, "/allowFileDiscovery"))
			target.setAllowFileDiscovery(getBoolean());

		if (hasChild(itemPath, "/domain"))
			target.setDomain(getString());

		if (hasChild(itemPath, "/emailAddress"))
			target.setEmailAddress(getString());

		if (hasChild(itemPath, "/id"))
			target.setId(getString());

		if (hasChild(itemPath, "/role"))
			target.setRole(parseRole(getString()));

		if (hasChild(itemPath, "/type"))
			target.setGranteeType(parseGranteeType(getString()));
	}

	/**
	 * Appends revisions to resources; the caller has already decided whether to clear it.
	 */
	private void parseRevisions()
	{
		TextBuffer pathToItems = new TextBuffer();
		pathToItems.set("/json/revisions");
		selectPath(pathToItems.getText());
		int revCount = childCount();

		for (int i = 0; i < revCount; i++)
		{
			DriveFile toAdd = new DriveFile();
			pathToItems.set("/json/revisions");
			pathToItems.appendText("/[");
			pathToItems.appendInt(i + 1);
			pathToItems.appendChar(']');
			parseRevision(pathToItems.getText(), toAdd);
			resources.add(toAdd);
			fireResourceList(toAdd.getId(), toAdd.getName(), toAdd.getFileExtension(), toAdd.getDescription(), toAdd.getType(), toAdd.getDriveId(), toAdd.getCreatedTime(), toAdd.getModifiedTime(), toAdd.getSize(), toAdd.isTrashed());
		}
	}

	/**
	 * Type 2 marks revision entries, which parseFile never assigns.
	 */
	private void parseRevision(String itemPath, DriveFile target)
	{
		target.setType(2);

		if (hasChild(itemPath, "/id"))
			target.setId(getString());

		if (hasChild(itemPath, "/mimeType"))
			target.setMimeType(getString());

		if (hasChild(itemPath, "/modifiedTime"))
			target.setModifiedTime(getString());

		if (hasChild(itemPath, "/originalFilename"))
			target.setOriginalFilename(getString());

		if (hasChild(itemPath, "/md5Checksum"))
			target.setMd5Checksum(getString());

		if (hasChild(itemPath, "/size"))
			target.setSize(getLong());
	}

	/**
	 * Sends each file to pageItems when searching, otherwise to resources, and fires the same
	 * event either way.
	 */
	private void parseFiles(boolean searching)
	{
		TextBuffer pathToItems = new TextBuffer();
		pathToItems.set("/json/files");
		selectPath(pathToItems.getText());
		int fileCount = childCount();

		for (int i = 0; i < fileCount; i++)
		{
			DriveFile toAdd = new DriveFile();
			pathToItems.set("/json/files");
			pathToItems.appendText("/[");
			pathToItems.appendInt(i + 1);
			pathToItems.appendChar(']');
			parseFile(pathToItems.getText(), toAdd);

			if (searching)
				pageItems.addElement(toAdd);
			else
				resources.addElement(toAdd);

			fireResourceList(toAdd.getId(), toAdd.getName(), toAdd.getFileExtension(), toAdd.getDescription(), toAdd.getType(), toAdd.getDriveId(), toAdd.getCreatedTime(), toAdd.getModifiedTime(), toAdd.getSize(), toAdd.isTrashed());
		}
	}

	/**
	 * Copies each present field into the target; a missing field leaves the target's value
	 * untouched.
	 */
	private void parseFile(String itemPath, DriveFile target)
	{
		if (hasChild(itemPath, "/copyRequiresWriterPermission"))
			target.setCopyFlag(getBoolean());

		if (hasChild(itemPath, "/createdTime"))
			target.setCreatedTime(getString());

		if (hasChild(itemPath, "/description"))
			target.setDescription(getString());

		if (hasChild(itemPath, "/fullFileExtension"))
			target.setFileExtension(getString());

		if (hasChild(itemPath, "/iconLink"))
			target.setIconLink(getString());

		if (hasChild(itemPath, "/id"))
			target.setId(getString());

		if (hasChild(itemPath, "/md5Checksum"))
			target.setMd5Checksum(getString());

		if (hasChild(itemPath, "/mimeType"))
		{
			target.setMimeType(getString());
			// Type 1 marks the folder mime type; any other mime type gives 0.
			target.setType(
				compareValues(target.getMimeType(), "application/vnd.google-apps.folder") == 0 ? 1 : 0);
		}

		if (hasChild(itemPath, "/modifiedTime"))
			target.setModifiedTime(getString());

		if (hasChild(itemPath, "/name"))
			target.setName(getString());

		if (hasChild(itemPath, "/originalFilename"))
			target.setOriginalFilename(getString());

		// Only the first owner's name and email are kept.
		if (hasChild(itemPath, "/owners/[1]/displayName"))
			target.setOwnerName(getString());

		if (hasChild(itemPath, "/owners/[1]/emailAddress"))
			target.setOwnerEmail(getString());

		// The parents array is read item by item and joined with commas, so a file with two
		// parents stores "p1,p2".
		if (hasChild(itemPath, "/parents"))
		{
			TextBuffer pathToParents = new TextBuffer();
			pathToParents.set(itemPath);
			pathToParents.appendText("/parents");
			StringList parentList = new StringList();
			int pCount = childCount();

			for (int n = 1; n <= pCount; n++)
			{
				selectPathItem(pathToParents.getText(), n);
				parentList.add(getString());
			}

			joinList(parentList, ",", pathToParents);
			target.setParents(pathToParents.getText());
		}

		if (hasChild(itemPath, "/driveId"))
			target.setDriveId(getString());

		if (hasChild(itemPath, "/resourceKey"))
			target.setResourceKey(getString());

		if (hasChild(itemPath, "/size"))
			target.setSize(getLong());

		if (hasChild(itemPath, "/starred"))
			target.setStarred(getBoolean());

		if (hasChild(itemPath, "/trashed"))
			target.setTrashed(getBoolean());

		if (hasChild(itemPath, "/viewedByMe"))
			target.setViewedByMe(getBoolean());

		if (hasChild(itemPath, "/webViewLink"))
			target.setWebViewLink(getString());
	}

	private void parseSharedDrives()
	{
		TextBuffer pathToItems = new TextBuffer();
		pathToItems.set("/json/drives");
		selectPath(pathToItems.getText());
		int driveCount = childCount();

		for (int i = 0; i < driveCount; i++)
		{
			SharedDriveInfo toAdd = new SharedDriveInfo();
			pathToItems.set("/json/drives");
			pathToItems.appendText("/[");
			pathToItems.appendInt(i + 1);
			pathToItems.appendChar(']');
			parseSharedDrive(pathToItems.getText(), toAdd);
			sharedDrives.add(toAdd);
			fireSharedDriveList(toAdd.getId(), toAdd.getName(), toAdd.getCreatedTime(), toAdd.isHidden(), toAdd.getCapabilities(), toAdd.getRestrictions());
		}
	}

	/**
	 * Packs capability booleans into bits from 1 (canAddChildren) to 0x20000 (canTrashChildren); a
	 * bit is set only when the field is present and true, so canCopy and canDownload alone give
	 * 0x240.
	 */
	private void parseSharedDrive(String itemPath, SharedDriveInfo target)
	{
		if (hasChild(itemPath, "/capabilities"))
		{
			TextBuffer pathToSubItems = new TextBuffer();
			pathToSubItems.set(itemPath);
			pathToSubItems.appendText("/capabilities");
			int itemValue = 0;

			if (hasChild(pathToSubItems.getText(), "/canAddChildren") && getBoolean())
				itemValue |= 1;

			if (hasChild(pathToSubItems.getText(), "/canChangeCopyRequiresWriterPermissionRestriction") && getBoolean())
				itemValue |= 2;

			if (hasChild(pathToSubItems.getText(), "/canChangeDomainUsersOnlyRestriction") && getBoolean())
				itemValue |= 4;

			if (hasChild(pathToSubItems.getText(), "/canChangeDriveBackground") && getBoolean())
				itemValue |= 8;

			if (hasChild(pathToSubItems.getText(), "/canChangeDriveMembersOnlyRestriction") && getBoolean())
				itemValue |= 0x10;

			if (hasChild(pathToSubItems.getText(), "/canComment") && getBoolean())
				itemValue |= 0x20;

			if (hasChild(pathToSubItems.getText(), "/canCopy") && getBoolean())
				itemValue |= 0x40;

			if (hasChild(pathToSubItems.getText(), "/canDeleteChildren") && getBoolean())
				itemValue |= 0x80;

			if (hasChild(pathToSubItems.getText(), "/canDeleteDrive") && getBoolean())
				itemValue |= 0x100;

			if (hasChild(pathToSubItems.getText(), "/canDownload") && getBoolean())
				itemValue |= 0x200;

			if (hasChild(pathToSubItems.getText(), "/canEdit") && getBoolean())
				itemValue |= 0x400;

			if (hasChild(pathToSubItems.getText(), "/canListChildren") && getBoolean())
				itemValue |= 0x800;

			if (hasChild(pathToSubItems.getText(), "/canManageMembers") && getBoolean())
				itemValue |= 0x1000;

			if (hasChild(pathToSubItems.getText(), "/canReadRevisions") && getBoolean())
				itemValue |= 0x2000;

			if (hasChild(pathToSubItems.getText(), "/canRename") && getBoolean())
				itemValue |= 0x4000;

			if (hasChild(pathToSubItems.getText(), "/canRenameDrive") && getBoolean())
				itemValue |= 0x8000;

			if (hasChild(pathToSubItems.getText(), "/canShare") && getBoolean())
				itemValue |= 0x10000;

			if (hasChild(pathToSubItems.getText(), "/canTrashChildren") && getBoolean())
				itemValue |= 0x20000;

			target.setCapabilities(itemValue);
		}

		if (hasChild(itemPath, "/createdTime"))
			target.setCreatedTime(getString());

		if (hasChild(itemPath, "/hidden"))
			target.setHidden(getBoolean());

		if (hasChild(itemPath, "/id"))
			target.setId(getString());

		if (hasChild(itemPath, "/name"))
			target.setName(getString());

		// Restriction bits match the flags updateSharedDrive accepts: 1, 2, 4 and 8.
		if (hasChild(itemPath, "/restrictions"))
		{
			TextBuffer pathToSubItems = new TextBuffer();
			pathToSubItems.set(itemPath);
			pathToSubItems.appendText("/restrictions");
			int itemValue = 0;

			if (hasChild(pathToSubItems.getText(), "/adminManagedRestrictions") && getBoolean())
				itemValue |= 1;

			if (hasChild(pathToSubItems.getText(), "/copyRequiresWriterPermission") && getBoolean())
				itemValue |= 2;

			if (hasChild(pathToSubItems.getText(), "/domainUsersOnly") && getBoolean())
				itemValue |= 4;

			if (hasChild(pathToSubItems.getText(), "/driveMembersOnly") && getBoolean())
				itemValue |= 8;

			target.setRestrictions(itemValue);
		}
	}

	/**
	 * Returns 0 after reading the stored range from a reply whose status line contains 308 after
	 * its first character, otherwise 600; callers rethrow on any non-zero result. A Range header
	 * of "bytes=0-524287" gives resumeOffset 524288.
	 */
	private int checkResumeOffset()
	{
		int result = 600;

		TextBuffer pos = new TextBuffer();
		TextBuffer offset = new TextBuffer();
		offset.set(getStatusLine());

		// A 308 reply tells how many bytes the server already has.
		if (offset.indexOfText("308") > 0)
		{
			pos.set(getResponseHeader("Range"));

			if (pos.length() > 0)
			{
				int i = pos.indexOfText("-");

				if (i > 0)
				{
					pos.removeStart(i + 1);
					resumeOffset = pos.toLong() + 1L;
					return 0;
				}
			}
		}

		return result;
	}

	/**
	 * Opens a resumable upload session: POST for a new file, PATCH with the id for an existing
	 * one, with the writer's current JSON as metadata. The declared length is sent only for
	 * chunked uploads and the content type only when one is given. The session address comes from
	 * the Location header, and an empty one throws 600.
	 */
	private void createUploadSession(long byteLength, String mimeType, String resourceId)
	{
		TextBuffer url = new TextBuffer();
		TextBuffer newHeaders = new TextBuffer();
		TextBuffer oldHeaders = new TextBuffer();

		oldHeaders.set(getOtherHeaders());
		newHeaders.set(getOtherHeaders());

		if (newHeaders.length() > 0 && !newHeaders.endsWith("\r\n")) 
			newHeaders.appendText("\r\n");

		if (chunkedUpload)
		{
			newHeaders.appendText("X-Upload-Content-Length");
			newHeaders.appendText(": ");
			newHeaders.appendLong(byteLength);
			newHeaders.appendText("\r\n");
		}

		if (lengthOf(mimeType) != 0)
		{
			newHeaders.appendText("X-Upload-Content-Type");
			newHeaders.appendText(": ");
			newHeaders.appendText(mimeType);
			newHeaders.appendText("\r\n");
		}

		url.set("/upload/drive/v3/files");

		if (lengthOf(resourceId) > 0)
		{
			url.appendChar('/');
			url.appendEncoded(resourceId);
		}

		addQueryParam("supportsAllDrives", "true");
		addQueryParam("uploadType", "resumable");
		// Extra headers are swapped in only for this request and restored in the finally block.
		setOtherHeaders(newHeaders.getText());

		try
		{
			performRequest(url.getText(), lengthOf(resourceId) == 0 ? 2 : 7, writer.getJson(), false);
		}
		finally
		{
			setOtherHeaders(oldHeaders.getText());
		}

		resumeUrl.set(getResponseHeader("Location"));

		if (resumeUrl.length() == 0)
			throw new ProtocolException(600, "Failed to create upload session.");
	}

	/**
	 * Uploads metadata and, when content exists, the file body. A zero-length body sends only
	 * metadata, PATCH on update and POST on create; otherwise a session is created unless a
	 * chunked upload is resuming, then the body goes up in chunks or in one piece.
	 */
	private void uploadResource(String name, String mimeType, DriveFile template, boolean isUpdate)
	{
		// Resuming a chunked upload needs the earlier session address, so a positive resumeOffset
		// without resumeUrl throws 609.
		if (chunkedUpload && resumeOffset > 0L && resumeUrl.length() == 0)
			throw new ProtocolException(609, "ResumeURL must be set before attempting to resume an upload.");

		beginUpload();
		TextBuffer tempFile = new TextBuffer();
		int byteLength = 0;
		long toPush = getContentLength(uploadContent);
		if ((toPush > 0L || inputStream != null) && useTempFile())
		{
			createTempFileName(tempFile);
			writeTempFile(tempFile.getText(), true, uploadContent, inputStream);
			// byteLength is set to 1 here only as a marker that a temporary file exists, so the
			// finally block knows to delete it; toPush then takes the file's size.
			byteLength = 1;
			toPush = getFileSize(tempFile.getText());
		}

		TextBuffer oldContentType = new TextBuffer();
		TextBuffer oldHeaders = new TextBuffer();
		int oldWriteStreamMode = getWriteStreamMode();

		try
		{
			oldContentType.set(getContentType());
			oldHeaders.set(getOtherHeaders());
			clearRequestParams();
			keepParams = true;

			// An update with no content sends no mime type in the metadata.
			if (isUpdate)
				writeResourceJson(template.getName(), toPush > 0L ? template.getMimeType() : "", template, true);
			else
				writeResourceJson(name, mimeType, template, false);

			if (toPush == 0L)
			{
				TextBuffer tempUrl = new TextBuffer();
				tempUrl.set("/drive/v3/files");

				if (isUpdate)
				{
					tempUrl.appendChar('/');
					tempUrl.appendEncoded(template.getId());

					if (revisionId.length() > 0)
					{
						tempUrl.appendText("/revisions/");
						tempUrl.appendEncoded(revisionId.getText());
					}
				}
				else setUploadLength(0L);

				addQueryParam("supportsAllDrives", "true");
				sendRequest(tempUrl.getText(), isUpdate ? 7 : 2, writer.getJson());
			}
			else
			{
				if (!chunkedUpload || resumeOffset <= 0L)
					createUploadSession(toPush, mimeType, isUpdate ? template.getId() : "");

				setContentType(mimeType);

				if (chunkedUpload)
				{
					setWriteStreamMode(0);
					uploadInChunks(toPush, uploadContent, tempFile.getText(), this::uploadChunk);
				}
				else uploadFromFile(toPush, tempFile.getText());
			}
		}
		finally
		{
			// Content type, headers, write-stream mode and keepParams are restored whether or not
			// the upload succeeded.
			if (byteLength != 0) deleteTempFile(tempFile.getText());
			setContentType(oldContentType.getText());
			setOtherHeaders(oldHeaders.getText());
			setWriteStreamMode(oldWriteStreamMode);
			keepParams = false;
			cleanup();
		}
	}

	/**
	 * PATCHes the trashed flag and asks only for id and trashed in the reply.
	 */
	private void setTrashed(String resourceId, boolean trashed)
	{
		TextBuffer url = new TextBuffer();

		url.set("/drive/v3/files");
		url.appendChar('/');
		url.appendEncoded(resourceId);
		addQueryParam("supportsAllDrives", "true");
		addQueryParam("fields", "id,trashed");
		resetWriter();
		writer.beginObject();
		writeBoolean("trashed", trashed);
		writer.endObject();
		sendRequest(url.getText(), 7, writer.getJson());
	}

	/**
	 * Turns a native mime type into an export mime type and dotted extension using the matching
	 * format setting. "csv" gives "text/csv" and ".csv", ".pdf" loses its leading dot first, and a
	 * pair such as "md,text/markdown" gives that mime type with ".md". Unknown formats throw 202;
	 * other mime types clear both outputs.
	 */
	private void resolveExportMimeType(TextBuffer input, TextBuffer ext)
	{
		TextBuffer tempExt = new TextBuffer();

		if (input.equalsText("application/vnd.google-apps.document"))
		{
			tempExt.set(docsExportFormat.getText());

			if (tempExt.indexOfChar('.') == 0) tempExt.removeStart(1);

			int i = tempExt.indexOfChar(',');

			// A comma means the text after it is taken as the mime type and only the part before
			// it is kept as the extension, without checking against the known list.
			if (i != -1)
			{
				input.set(tempExt.substringFrom(i + 1));
				tempExt.retainRange(0, i);
			}
			else if (compareNoCase(tempExt.getText(), "docx") == 0)
				input.set("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			else if (compareNoCase(tempExt.getText(), "epub") == 0)
				input.set("application/epub+zip");
			else if (compareNoCase(tempExt.getText(), "htm") == 0 || compareNoCase(tempExt.getText(), "html") == 0)
				input.set("text/html");
			else if (compareNoCase(tempExt.getText(), "odt") == 0)
				input.set("application/vnd.oasis.opendocument.text");
			else if (compareNoCase(tempExt.getText(), "pdf") == 0)
				input.set("application/pdf");
			else if (compareNoCase(tempExt.getText(), "rtf") == 0)
				input.set("application/rtf");
			else if (compareNoCase(tempExt.getText(), "txt") == 0)
				input.set("text/plain");
			else if (compareNoCase(tempExt.getText(), "zip") == 0)
				input.set("application/zip");
			else
				throw new ProtocolException(202, "Invalid value set for DocsExportFormat setting.");
		}
		else if (input.equalsText("application/vnd.google-apps.drawing"))
		{
			tempExt.set(drawingsExportFormat.getText());

			if (tempExt.indexOfChar('.') == 0) tempExt.removeStart(1);

			int i = tempExt.indexOfChar(',');

			if (i != -1)
			{
				input.set(tempExt.substringFrom(i + 1));
				tempExt.retainRange(0, i);
			}
			else if (compareNoCase(tempExt.getText(), "jpg") == 0 || 
				compareNoCase(tempExt.getText(), "jpeg") == 0)
			{
				input.set("image/jpeg");
			}
			else if (compareNoCase(tempExt.getText(), "pdf") == 0)
				input.set("application/pdf");
			else if (compareNoCase(tempExt.getText(), "png") == 0)
				input.set("image/png");
			else if (compareNoCase(tempExt.getText(), "svg") == 0)
				input.set("image/svg+xml");
			else throw new ProtocolException(202, 
				"Invalid value set for DrawingsExportFormat setting.");
		}
		else if (input.equalsText("application/vnd.google-apps.form"))
		{
			// Forms and scripts have fixed export types that ignore every format setting.
			input.set("application/zip");
			tempExt.set("zip");
		}
		else if (input.equalsText("application/vnd.google-apps.script"))
		{
			input.set("application/vnd.google-apps.script+json");
			tempExt.set("json");
		}
		else if (input.equalsText("application/vnd.google-apps.spreadsheet"))
		{
			tempExt.set(sheetsExportFormat.getText());

			if (tempExt.indexOfChar('.') == 0) tempExt.removeStart(1);

			int i = tempExt.indexOfChar(',');

			if (i != -1)
			{
				input.set(tempExt.substringFrom(i + 1));
				tempExt.retainRange(0, i);
			}
			else if (compareNoCase(tempExt.getText(), "csv") == 0)
				input.set("text/csv");
			else if (compareNoCase(tempExt.getText(), "ods") == 0)
				input.set("application/vnd.oasis.opendocument.spreadsheet");
			else if (compareNoCase(tempExt.getText(), "pdf") == 0)
				input.set("application/pdf");
			else if (compareNoCase(tempExt.getText(), "tsv") == 0)
				input.set("text/tab-separated-values");
			else if (compareNoCase(tempExt.getText(), "xlsx") == 0)
				input.set("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			else if (compareNoCase(tempExt.getText(), "zip") == 0)
				input.set("application/zip");
			else
				throw new ProtocolException(202, "Invalid value set for SheetsExportFormat setting.");
		}
		else if (input.equalsText("application/vnd.google-apps.presentation"))
		{
			tempExt.set(slidesExportFormat.getText());

			if (tempExt.indexOfChar('.') == 0) tempExt.removeStart(1);

			int i = tempExt.indexOfChar(',');

			if (i != -1)
			{
				input.set(tempExt.substringFrom(i + 1));
				tempExt.retainRange(0, i);
			}
			else if (compareNoCase(tempExt.getText(), "odp") == 0)
			{
				input.set("application/vnd.oasis.opendocument.presentation");
			}
			else if (compareNoCase(tempExt.getText(), "pdf") == 0)
				input.set("application/pdf");
			else if (compareNoCase(tempExt.getText(), "pptx") == 0)
				input.set("application/vnd.openxmlformats-officedocument.presentationml.presentation");
			else if (compareNoCase(tempExt.getText(), "txt") == 0)
				input.set("text/plain");
			else
				throw new ProtocolException(202, "Invalid value set for SlidesExportFormat setting.");
		}
		else
		{
			input.clear();
			ext.clear();
		}

		// The extension is written only when one was chosen, so unsupported types leave ext
		// cleared.
		if (tempExt.length() > 0)
		{
			ext.set(".");
			ext.appendText(tempExt.getText());
		}
	}

	/**
	 * Sends the whole body in one request covering the full range: 10 bytes give "Content-Range:
	 * bytes 0-9/10". When loadFile returns true the loaded bytes are sent directly, and an empty
	 * load sends nothing.
	 */
	private void uploadFromFile(long byteLength, String tempFile)
	{
		setRangeHeaders(byteLength, 0L, byteLength - 1L, byteLength);

		boolean use100ContinueResume = loadFile(tempFile);

		if (use100ContinueResume && uploadContent.length() == 0)
			return;

		try
		{
			setUploadLength(byteLength);
			uploading = true;

			if (use100ContinueResume)
			{
				executeRequest(resumeUrl.getText(), 5, uploadContent.getBytes(), uploadContent.length(), true);
			}
			else sendRequest(resumeUrl.getText(), 5, "");
		}
		finally
		{
			endUpload();
		}
	}

	/**
	 * Sends one chunk to the session. The range runs from resumeOffset to resumeOffset plus the
	 * chunk length minus 1, the value passed as chunkSequence is written as the Content-Range
	 * total, and on success it also becomes the new resumeOffset.
	 */
	protected void uploadChunk(TextBuffer chunk, long chunkSequence)
	{
		uploading = true;
		setRangeHeaders(chunk.length(), resumeOffset, 
			resumeOffset + chunk.length() - 1L, chunkSequence);

		try
		{
			executeRequest(resumeUrl.getText(), 5, chunk.getBytes(), chunk.length(), true);
			resumeOffset = chunkSequence;
		}
		catch (ProtocolException e)
		{
			// A failed chunk is forgiven when checkResumeOffset can read how much the server
			// stored; otherwise the exception is rethrown.
			uploading = false;
			if (checkResumeOffset() > 0) throw e;
		}
	}

	/**
	 * Replaces the whole extra-header text with the Content-Length and Content-Range lines,
	 * dropping any other extra headers.
	 */
	private void setRangeHeaders(long length, long offset, long nextOffset, long total)
	{
		TextBuffer buf = new TextBuffer();
		buf.set("Content-Length: ");
		buf.appendLong(length);
		buf.appendText("\r\nContent-Range: bytes ");
		buf.appendLong(offset);
		buf.appendChar('-');
		buf.appendLong(nextOffset);
		buf.appendChar('/');
		buf.appendLong(total);
		buf.appendText("\r\n");
		setOtherHeaders(buf.getText());
	}

	// Joins all "q" parameters, then merges the extra "q" queries into that one.
	private void mergeQueries()
	{
		TextBuffer q = new TextBuffer();
		HeaderEntry he;
		int i, j;

		// Walks backwards so removals do not shift unvisited entries; as a result "q" values "A"
		// then "B" combine as "(B) and (A)".
		for (i = queryParams.size() - 1; i >= 0; i--)
		{
			he = (HeaderEntry)queryParams.elementAt(i);
			if (compareValues(he.getName(), "q") != 0) continue;

			if (q.length() > 0) q.appendText(" and ");

			q.appendChar('(');
			q.appendText(he.getValue());
			q.appendChar(')');
			queryParams.removeElementAt(i);
		}

		// i keeps the index of the merged "q" entry, or -1 when there is none yet.
		i = -1;

		if (q.length() > 0)
		{
			i = queryParams.size();
			addQueryParam("q", q.getText());
		}

		for (j = 0; j < extraQueries.size(); j++)
		{
			he = (HeaderEntry)extraQueries.elementAt(j);

			if (compareValues(he.getName(), "q") == 0)
			{
				// Extra "q" text is ANDed into the merged entry, giving "((B) and (A)) and (X)",
				// and empty text is skipped. When no "q" existed, the first extra one is added
				// below and its index recorded for the rest.
				if (i >= 0)
				{
					if (lengthOf(he.getValue()) > 0)
					{
						HeaderEntry q2 = (HeaderEntry)queryParams.elementAt(i);
						TextBuffer buf = new TextBuffer();
						buf.appendChar('(');
						buf.appendText(q2.getValue());
						buf.appendText(") and (");
						buf.appendText(he.getValue());
						buf.appendChar(')');
						q2.setValue(buf.getText());
					}

					continue;
				}

				i = queryParams.size();
			}

			addQueryParam(he.getName(), he.getValue());
		}
	}

	/**
	 * Prefixes hostName, minus a trailing slash, unless uploading, where the path is already a
	 * full session address. Any "?" part of the path is split into pairs that join the parameter
	 * list after the merged ones, and all parameters are then encoded onto the URL.
	 */
	private void buildUrl(String requestPath, TextBuffer target)
	{
		TextBuffer name = new TextBuffer();
		TextBuffer value = new TextBuffer();

		if (!uploading)
		{
			target.set(hostName.getText());
			if (target.endsWith("/")) target.retainRange(0, target.length() - 1);
		}
		else target.clear();

		target.appendText(requestPath);
		target.trim();
		mergeQueries();
		int i = target.indexOfChar('?');

		if (i > -1)
		{
			StringList list = new StringList();
			splitList(target.substringFrom(i + 1), "&", list);
			target.retainRange(0, i);

			for (i = 0; i < list.count(); i++)
			{
				name.set(list.get(i));

				int j = name.indexOfChar('=');

				// A pair with no '=' or a trailing '=' is added as a name with an empty value,
				// using the whole text, while one starting with '=' is skipped.
				if (j < 0 || j >= name.length() - 1)
				{
					value.clear();
				}
				else if (j > 0)
				{
					value.set(name.substringFrom(j + 1));
					name.retainRange(0, j);
				}
				else continue;

				addQueryParam(name.getText(), value.getText());
			}
		}

		for (int k = 0; k < queryParams.size(); k++)
		{
			HeaderEntry he = (HeaderEntry)queryParams.elementAt(k);
			target.appendChar(k > 0 ? '&' : '?');
			target.appendEncoded(he.getName());
			target.appendChar('=');
			target.appendEncoded(he.getValue());
		}
	}

	/**
	 * A negative byteSize means the whole array. The helper supplies a token only when it holds
	 * one and none was set explicitly. After the request, parameters are cleared unless keepParams
	 * is set, then endRequest and cleanup run even on failure.
	 */
	@Override
	protected void executeRequest(String requestPath, int httpMethod, byte[] byteContent, int byteSize, boolean requireSuccess)
	{
		if (byteSize < 0) byteSize = byteContent.length;

		if (oauthHelper.isAccessTokenSet() && accessToken.length() == 0)
		{
			if (oauthHelper.isAutoRefresh()) oauthHelper.refreshAccessToken(false);
			super.setAccessToken(oauthHelper.getAccessToken());
		}

		TextBuffer buf = new TextBuffer();

		try
		{
			buildUrl(requestPath, buf);
			super.setUrl(buf.getText());
			setPostData(byteContent, 0, byteSize);
			sendHttpRequest(httpMethod, requireSuccess);
		}
		finally
		{
			if (!keepParams) clearRequestParams();
			endRequest();
			cleanup();
		}
	}

	/**
	 * Skipped entirely while exporting, so neither the uploading flag nor the base state is reset
	 * then.
	 */
	@Override
	protected void cleanup()
	{
		if (!exporting)
		{
			uploading = false;
			super.cleanup();
		}
	}

	/**
	 * Always throws: code 603 when the reply's error message mentions invalid credentials or a
	 * required login, otherwise 600. A body that cannot be parsed becomes a fixed message with
	 * code 600.
	 */
	@Override
	protected void processError(TextBuffer errorMessage)
	{
		TextBuffer buf = new TextBuffer();
		resetReader();

		try
		{
			reader.setInput(errorMessage.getText());
			reader.parse();
			reader.selectPath("/json/error/message");
			buf.set(reader.getValue());
		}
		catch (Exception e)
		{
			buf.set("Unable to parse the response error from the received data.");
		}

		if (buf.contains("Invalid Credentials") 
			|| buf.contains("Login Required"))
		{
			throw new ProtocolException(603, buf.getText());
		}
		else
		{
			throw new ProtocolException(600, buf.getText());
		}
	}

	/**
	 * Each fire method forwards only when a listener is set, so events are dropped when the owner
	 * is not a DriveListener.
	 */
	@Override
	public void fireChangeList(String fileId, String driveId, boolean removed, String time, int changeType)
	{
		if (listener != null)
			listener.fireChangeList(fileId, driveId, removed, time, changeType);
	}

	@Override
	public void fireProgress(int kind, int value, boolean[] flags)
	{
		if (listener != null)
			listener.fireProgress(kind, value, flags);
	}

	@Override
	public void firePermissionList(String id, int role, int granteeType, String emailAddress, String domain, boolean allowFileDiscovery)
	{
		if (listener != null)
			listener.firePermissionList(id, role, granteeType, emailAddress, domain, allowFileDiscovery);
	}

	@Override
	public void fireResourceList(String id, String name, String fileExtension, String description, int type, String driveId, String createdTime, String modifiedTime, long size, boolean trashed)
	{
		if (listener != null)
			listener.fireResourceList(id, name, fileExtension, description, type, driveId, createdTime, modifiedTime, size, trashed);
	}

	@Override
	public void fireSharedDriveList(String id, String name, String createdTime, boolean hidden, int capabilities, int restrictions)
	{
		if (listener != null)
			listener.fireSharedDriveList(id, name, createdTime, hidden, capabilities, restrictions);
	}
}
