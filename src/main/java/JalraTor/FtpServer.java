package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/// FTP server that accepts client connections and forwards its events to a listener.
///</summary>
public class FtpServer extends SocketServer {

	private String lineEnding = "\r\n";
	private String dataHost = "";

	/// <summary>
	/// Message returned to the FTP client on connecting, the default value is
	/// "IPWorks FTP Server 2022".
	/// </summary>
	private String welcomeMessage = "IPWorks FTP Server 2022";

	/// <summary>
	/// Returns and sets the DataAddress property, the default value is "".
	/// </summary>
	private String dataAddress = "";

	/// <summary>
	/// Sets and returns the DefaultRootDir property, the default value is
	/// "/".
	/// </summary>
	private String defaultRootDir = "/";

	/// <summary>
	/// Sets and returns the AllowOverWrite property, the default value is
	/// true.
	/// </summary>
	private boolean allowOverwrite = true;

	/// <summary>
	/// Sets and returns the AllowCompression property, the default value is
	/// true.
	/// </summary>
	private boolean allowCompression = true;

	/// <summary>
	/// Sets and returns the AllowActiveMode property, the default value is
	/// true.
	/// </summary>
	private boolean allowActiveMode = true;

	/// <summary>
	/// Sets and returns the DIInBufferSize property, with the default value
	/// of 1024*1024.
	/// </summary>
	private int dataInBufferSize = 1024 * 1024;

	/// <summary>
	/// Sets and returns the DIOutBufferSize property, with the default value
	/// of 256*1024.
	/// </summary>
	private int dataOutBufferSize = 256 * 1024;

	/// <summary>
	/// Value of the DIPortRange / PassiveModePortRange setting. The default is "".
	/// </summary>
	private String rootDir = "";

	/**
	 * A value of -1 is passed to findAllowedPort when no value has been resolved yet.
	 */
	private int maxConnections = -1;

	/// <summary>
	/// Users to be allowed on the FTP server
	///</summary>
	private Vector users = new Vector();

	/// <summary>
	/// Sets and returns the PassiveModeAddress property,
	///</summary>
	private String passiveModeAddress = "";

	/// <summary>
	/// Sets and returns the IncludeFileTimeAge property, The default is 30.
	///</summary>
	private int filetimeAge = 30;

	/// Seconds a connection may stay idle before it is disconnected.
	/// Setting IdleTimeout to 0 disables it.
	private int idleTimeout = 0;

	/// <summary>
	/// Sets and returns the RequireReusePISSLSessionInDI property. The default is true.
	///</summary>
	private boolean requireSslSessionReuse = true;

	private SchemaEventSink listener = null;

	public FtpServer(Object eventSink, Object logStream) {
		super(eventSink, logStream);
		if (eventSink instanceof SchemaEventSink)
			listener = (SchemaEventSink) eventSink;

		// Port 21 is the standard FTP control port.
		super.setLocalPort(21);
		aS = 2;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public String getDataAddress() {
		return dataAddress;
	}

	public String getDefaultRootDir() {
		return defaultRootDir;
	}

	public boolean isAllowOverwrite() {
		return allowOverwrite;
	}

	public boolean isAllowCompression() {
		return allowCompression;
	}

	public boolean isAllowActiveMode() {
		return allowActiveMode;
	}

	public Vector getUsers() {
		return users;
	}

	public String getRootDir() {
		return rootDir;
	}

	public int getMaxConnections() {
		// Re-derives the value from the port-range string on each call and keeps the result.
		maxConnections = findAllowedPort(rootDir, maxConnections);
		return maxConnections;
	}

	public String getPassiveModeAddress() {
		return passiveModeAddress;
	}

	@Override
	public int p() {
		return idleTimeout;
	}

	public void setWelcomeMessage(String value) {
		welcomeMessage = value;
	}

	public void setDataAddress(String value) {
		dataAddress = value;
	}

	public void setAllowOverwrite(boolean value) {
		allowOverwrite = value;
	}

	public void setAllowCompression(boolean value) {
		allowCompression = value;
	}

	public void setAllowActiveMode(boolean value) {
		allowActiveMode = value;
	}

	public void setRootDir(String value) {
		rootDir = value;
	}

	public void setPassiveModeAddress(String value) {
		passiveModeAddress = value;
	}

	@Override
	public void a(int value) {
		idleTimeout = value;
	}

	public String getDataHost() {
		return dataHost;
	}

	public int getFiletimeAge() {
		return filetimeAge;
	}

	public void setFiletimeAge(int value) {
		filetimeAge = value;
	}

	@Override
	public void h(int value) {
		// Zero is accepted even though the message asks for a positive value.
		if (value < 0)
			throw new ProtocolException(202, "DefaultTimeout must be a positive value.");

		super.h(value);
	}

	///<summary>
	///Add a user to grant access to the FTP server.
	///</summary>
	///<param name="user">the user name to add</param>
	public void addUser(String user, String password, String ownerEmail, String path, int permission) {
		// User names must be unique. A duplicate raises error 200.
		if (findUser(user) != null)
			throw new ProtocolException(200, "The user \"" + user + "\" already exists.");

		FileEntry2 dgramInfo = new FileEntry2(user, password, ownerEmail, path, permission);
		dgramInfo.setResolver(this);
		users.add(dgramInfo);
	}

	///<summary>
	///Remove a user from the list of users allowed on the FTP server.
	///</summary>
	///<param name="user">the user name to remove</param>
	public void removeUser(String user) {
		FileEntry2 dgramInfo = findUser(user);
		if (dgramInfo == null)
			throw new ProtocolException(201, "The user \"" + user + "\" does not exist.");

		users.remove(dgramInfo); // Vector
		// Detaches the user from the server after removal.
		dgramInfo.setResolver((FtpServer) null);
	}

	///<summary>
	///Starts a file transfer on the given connection.
	///</summary>
	///<param name="connectionId">the connection to transfer the file on</param>
	public void transferFile(String connectionId, String localFile, long localOffset, String remoteFile, boolean append,
			int transferType, String umask) {
		ChannelListener controlConnection = findConnection(connectionId);
		if (controlConnection == null)
			throw new ProtocolException(202, "The FTP connection \"" + connectionId + "\" does not exist.");

		controlConnection.a(localFile, localOffset, remoteFile, append, transferType, umask);
	}

	///<summary>
	///Passes an input stream to the given connection.
	///</summary>
	///<param name="connectionId">the connection to use</param>
	///<param name="stream">the stream to pass</param>
	public void uploadStream(String connectionId, InputStream stream) {
		ChannelListener controlConnection = findConnection(connectionId);
		if (controlConnection == null)
			throw new ProtocolException(202, "The FTP connection \"" + connectionId + "\" does not exist.");

		controlConnection.b(stream);
	}

	///<summary>
	///Passes an output stream to the given connection.
	///</summary>
	///<param name="connectionId">the connection to use</param>
	///<param name="stream">the stream to pass</param>
	public void downloadStream(String connectionId, OutputStream stream) {
		ChannelListener controlConnection = findConnection(connectionId);
		if (controlConnection == null)
			throw new ProtocolException(202, "The FTP connection \"" + connectionId + "\" does not exist.");

		controlConnection.a(stream);
	}

	///<summary>
	///Disconnect a client from the FTP server.
	///</summary>
	///<param name="connectionId">a connection to disconnect from the FTP server</param>
	public void disconnect(String connectionId) {
		ChannelListener controlConnection = findConnection(connectionId);
		if (controlConnection == null)
			throw new ProtocolException(202, "The FTP connection \"" + connectionId + "\" does not exist.");

		controlConnection.G();
	}

	///<summary>
	///Disconnects connections that have been idle longer than the idle timeout.
	///</summary>
	@Override
	public void aq() throws ProtocolException
	{
		if (idleTimeout > 0) {
			// The connection table is cloned so that disconnects during the sweep do not alter the
			// map being enumerated.
			Hashtable copy = (Hashtable) k.clone();
			EnumerationIterator enumeration = MapUtil.keys(copy);
			long currentTime = System.currentTimeMillis();
			// For example, an idleTimeout of 30 gives 30000 ms. The multiplication is done in int
			// before widening, so very large values overflow.
			long timeout = idleTimeout * 1000;

			Vector idleForTimeout = new Vector();
			while (enumeration.hasNext()) {
				String connectionId = enumeration.next().toString();
				ChannelListener connection = findConnection(connectionId);
				if (connection != null && currentTime - connection.F() > timeout)
					idleForTimeout.add(connectionId);
			}

			// Disconnects happen only after enumeration has finished, for the same reason.
			for (int i = 0; i < idleForTimeout.size(); i++) {
				String connectionId = (String) idleForTimeout.get(i);
				logInfo(connectionId, "The FTP connection '" + connectionId + "' has been idle for '" + idleTimeout
						+ "' seconds and will be disconnected.");
				disconnect(connectionId);
			}
		}

		super.aq();
	}

	public boolean login(ChannelListener client, String userName, String password) {
		// Single-element arrays act as out-parameters that the event handler may overwrite.
		boolean validCredentials[] = new boolean[] { false };

		FileEntry2 user = null;
		FileEntry2 dgramInfo = findUser(userName);
		if (dgramInfo != null) {
			// A copy is used so that per-session changes do not alter the registered user.
			user = dgramInfo.copy();
			// The stored user's getName value is compared to the password.
			validCredentials[0] = dgramInfo.getName().equals(password);
		} else
			user = new FileEntry2(userName, password, dataAddress, "", 0xffff);

		if (ByteUtil.isNullOrEmpty(user.getOwner()))
			user.setOwner(dataAddress);

		if (ByteUtil.isNullOrEmpty(user.getTarget()))
			user.setTarget(defaultRootDir);

		user.setResolver(this);
		client.a(user);
		String newRootDirOwner[] = new String[] { user.getOwner() };
		String newRootDirName[] = new String[] { user.getPath() };
		notifyEvent(client.h(), client.o(), client.p(), userName, password, newRootDirOwner, newRootDirName,
				validCredentials);
		// Root overrides from the handler apply only when login succeeds; empty overrides are
		// ignored.
		if (validCredentials[0]) {
			if (!ByteUtil.isNullOrEmpty(newRootDirOwner[0]))
				user.setOwner(newRootDirOwner[0]);

			if (!ByteUtil.isNullOrEmpty(newRootDirName[0]))
				user.setPath(newRootDirName[0]);

			logInfo(client.h(), "Set the root directory to \"" + user.getOwner() + "\".");
			logInfo(client.h(), "User " + user.getDirectory() + " logged on from IP address " + client.dx() + ".");
		} else {
			// A failed login detaches any user previously attached to the connection.
			client.a((FileEntry2) null);
		}

		return validCredentials[0];
	}

	@Override
	protected DataSink a(Socket s, String connectionId) {
		// Each new socket gets a control connection that inherits the server's buffer sizes,
		// timeout and line ending.
		ChannelListener controlConnection = new ChannelListener(this, s, bS, connectionId);

		controlConnection.j(R());
		controlConnection.c = lineEnding;
		controlConnection.d(MapUtil.getRemoteAddress(s));
		controlConnection.a(MapUtil.getRemotePort(s));
		controlConnection.i_(getLocalHost());
		controlConnection.f(dataInBufferSize);
		controlConnection.h(dataOutBufferSize);
		controlConnection.d(p_());
		controlConnection.G(cJ());
		controlConnection.b(connectionId);
		controlConnection.a(j);
		controlConnection.p_(requireSslSessionReuse);

		return controlConnection;
	}

	@Override
	protected void a(String connectionId, int listen, boolean[] statusCode) {
		notifyEvent(connectionId, listen, statusCode);
	}

	///<summary>
	///Sends the welcome message to a newly connected client, as a multi-line 220 reply if it spans lines.
	@Override
	protected void a(String connectionId, int statusCode, String description) {
		ChannelListener controlConnection = findConnection(connectionId);

		notifyConnect(controlConnection.h());
		// A nonzero status means the connect failed, so no greeting is sent.
		if (statusCode == 0) {
			if (!controlConnection.u()) {
				if (welcomeMessage.contains("\r") || welcomeMessage.contains("\n")) {
					// Normalises CRLF and lone CR to LF before splitting into lines.
					String actualMessage = welcomeMessage.replace("\r\n", "\n").replace('\r', '\n');
					String lines[] = ByteUtil.split(actualMessage, "\n", false, true);

					String welcomeMessage = "";
					// Every line except the last uses the "220-" continuation prefix and the final
					// line uses "220 ". For example, "A\nB" becomes "220-A\r\n220 B". The code -1
					// tells the connection to send the text as already formatted.
					for (int i = 0; i < lines.length - 1; ++i)
						welcomeMessage += "220-" + lines[i] + lineEnding;

					welcomeMessage += "220 " + lines[lines.length - 1];
					controlConnection.d(-1, welcomeMessage);
				} else
					controlConnection.d(220, welcomeMessage);
			}
		}
	}

	@Override
	protected void b(String connectionId, int statusCode, String description) {
		// Assumes the connection is still registered. A missing id would cause a
		// NullPointerException.
		ChannelListener controlConnection = findConnection(connectionId);
		logInfo(controlConnection.h(),
				(controlConnection.E() == null ? "TCP client disconnected. IP address "
						: "User " + controlConnection.E().getDirectory() + " logged off. IP address ")
						+ controlConnection.dx() + ".");

		notifyDisconnect(controlConnection.h());
	}

	///<summary>
	///Handle get/setting of server configurations
	/// </summary>
	@Override
	protected String a(PropertyReader reader) throws ProtocolException {
		// Each branch returns the current value when the reader is a get request, and otherwise
		// assigns the new value. Assignments fall through and return "".
		if (reader.isNamed("DefaultDIInBufferSize")) {
			if (reader.isQuery())
				return dataInBufferSize + "";

			dataInBufferSize = reader.getInt();
		} else if (reader.isNamed("DefaultDIOutBufferSize")) {
			if (reader.isQuery())
				return dataOutBufferSize + "";

			dataOutBufferSize = reader.getInt();
		} else if (reader.isNamed("DefaultRemoteRootDir")) {
			if (reader.isQuery())
				return getDefaultRootDir();

			defaultRootDir = reader.getString();
		} else if (reader.isNamed("RemoteRootDir")) {
			// This setting is per connection. It is ignored when the connection is unknown or not
			// logged in.
			ChannelListener controlConnection = findConnection(reader.getArgument());
			if (controlConnection != null && controlConnection.E() != null) {
				if (reader.isQuery())
					return controlConnection.E().getTarget();

				controlConnection.E().setTarget(reader.getString());
			}
		} else if (reader.isNamed("AllowActiveMode")) {
			if (reader.isQuery())
				return isAllowActiveMode() ? "True" : "False";

			setAllowActiveMode(reader.getBoolean());
		} else if (reader.isNamed("AllowOverwrite")) {
			if (reader.isQuery())
				return isAllowOverwrite() ? "True" : "False";

			setAllowOverwrite(reader.getBoolean());
		} else if (reader.isNamed("AllowCompression")) {
			if (reader.isQuery())
				return isAllowCompression() ? "True" : "False";

			setAllowCompression(reader.getBoolean());
		} else if (reader.isNamed("WelcomeMessage")) {
			if (reader.isQuery())
				return getWelcomeMessage();

			setWelcomeMessage(reader.getString());
		} else if (reader.isNamed("ConnectionBacklog")) {
			if (reader.isQuery())
				return getBacklog() + "";

			setBacklog(reader.getInt());
		} else if (reader.isNamed("DefaultConnectionTimeout")) {
			if (reader.isQuery())
				return p_() + "";

			d(reader.getInt());
		} else if (reader.isNamed("IncludeFiletimeAge")) {
			if (reader.isQuery())
				return getFiletimeAge() + "";

			setFiletimeAge(reader.getInt());
		} else if (reader.isNamed("DIPortRange") || reader.isNamed("PassiveModePortRange")) {
			if (reader.isQuery())
				return getRootDir();

			setRootDir(reader.getString());
		} else if (reader.isNamed("PassiveModeAddress")) {
			if (reader.isQuery())
				return getPassiveModeAddress();

			setPassiveModeAddress(reader.getString());
		} else if (reader.isNamed("RequireReusePISSLSessionInDI")) {
			if (reader.isQuery())
				return requireSslSessionReuse + "";

			requireSslSessionReuse = reader.getBoolean();
		} else
			return super.a(reader);

		return "";
	}

	private ChannelListener findConnection(String connectionId) {
		return (ChannelListener) h((Object) connectionId);
	}

	///<summary>
	///Finds the connection on which the given user is logged on
	/// </summary>
	public ChannelListener findConnectionForUser(FileEntry2 user) {
		// Works on a cloned table so that concurrent connects and disconnects do not disturb
		// iteration.
		Hashtable copy = (Hashtable) k.clone();
		EnumerationIterator enumeration = MapUtil.keys(copy);
		while (enumeration.hasNext()) {
			String connectionId = (String) enumeration.next();
			ChannelListener connection = findConnection(connectionId);
			if (connection != null && connection.E() != null) {
				// A match requires both getDirectory and getName to be equal.
				if (connection.E().getDirectory().equals(user.getDirectory()))
					if (connection.E().getName().equals(user.getName()))
						return connection;
			}
		}

		return null;
	}

	///<summary>
	///Looks up a user on the list of users allowed on the FTP server
	///</summary>
	///<param name="user">the user to check for</param>
	///<returns>the matching user, or null if there is none</returns>
	public FileEntry2 findUser(String user) {
		for (int i = 0; i < users.size(); ++i) {
			FileEntry2 dgramInfo = (FileEntry2) users.get(i); // Vector
			// The lookup is case-sensitive and uses a linear scan.
			if (dgramInfo.getDirectory().equals(user))
				return dgramInfo;
		}

		return null;
	}

	private void logInfo(String connectionId, String description) {
		// Logs only when the log level is 1 or higher.
		if (aM() >= 1)
			notifyLog(connectionId, 1, description, "Info");
	}

	@Override
	protected void c(String param1, int param2, String param3) {
		// All notify methods do nothing when the event sink passed to the constructor was not a
		// SchemaEventSink.
		if (listener != null)
			listener.onNamedEntry(param1, param2, param3);
	}

	public void notifyLog(String param1, int param2, String param3, String param4) {
		if (listener != null)
			listener.onNamedEntryWithType(param1, param2, param3, param4);
	}

	public void notifyError(String param1, int param2, String param3) {
		if (listener != null)
			listener.onRemovedEntry(param1, param2, param3);
	}

	public void notifyEvent(String param1, String param2, String param3, String param4[]) {
		if (listener != null)
			listener.onTable(param1, param2, param3, param4);
	}

	public void notifyEvent(String param1, String param2, String param3, boolean param4, int param5[], String param6[])
	{
		if (listener != null)
			listener.onTableWithFlags(param1, param2, param3, param4, param5, param6);
	}

	public void notifyEvent(String param1, String param2, boolean param3, int param4[], String param5[])
	{
		if (listener != null)
			listener.onIndexedTable(param1, param2, param3, param4, param5);
	}

	public void notifyEvent(String param1, String param2, String param3, boolean param4, String param5[], String param6[],
			int param7[], String param8[])
	{
		if (listener != null)
			listener.onDetailedTable(param1, param2, param3, param4, param5, param6, param7, param8);
	}

	public void notifyEvent2(String param1, String param2, boolean param3, int param4[], String param5[])
	{
		if (listener != null)
			listener.onRemovedTable(param1, param2, param3, param4, param5);
	}

	public void notifyEvent3(String param1, String param2, boolean param3, int param4[], String param5[])
	{
		if (listener != null)
			listener.onChangedTable(param1, param2, param3, param4, param5);
	}

	public void notifyEvent(String param1, String param2, long param3, boolean param4, String param5[], int param6[],
			String param7[])
	{
		if (listener != null)
			listener.onSizedTable(param1, param2, param3, param4, param5, param6, param7);
	}

	public void notifyEvent(String param1, String param2, boolean param3, String param4[], int param5[], String param6[])
	{
		if (listener != null)
			listener.onSpecTable(param1, param2, param3, param4, param5, param6);
	}

	public void notifyEvent2(String param1, String param2, boolean param3, String param4[], int param5[], String param6[]){
		if (listener != null)
			listener.onRemovedSpecTable(param1, param2, param3, param4, param5, param6);
	}

	public void notifyEvent2(String param1, String param2, String param3, boolean param4, int param5[], String param6[])
	{
		if (listener != null)
			listener.onRemovedNamedTable(param1, param2, param3, param4, param5, param6);
	}

	public void notifyEvent(String param1, String param2, long param3, boolean param4, boolean param5, boolean param6,
			String param7[], int param8[], String param9[])
	{
		if (listener != null)
			listener.onFullTable(param1, param2, param3, param4, param5, param6, param7, param8, param9);
	}

	public void notifyEvent(String param1, String param2, int param3, String param4, String param5, String param6[],
			String param7[], boolean param8[])
	{
		if (listener != null)
			listener.onColumnSet(param1, param2, param3, param4, param5, param6, param7, param8);
	}

	public void notifyConnect(String param1) {
		if (listener != null)
			listener.onSchema(param1);
	}

	public void notifyDisconnect(String param1) {
		if (listener != null)
			listener.onDropSchema(param1);
	}

	public void notifyEvent(String param1, int param2, boolean param3[]) {
		if (listener != null)
			listener.onFlagged(param1, param2, param3);
	}

	public void notifyEvent(String param1, String param2, int param3)
	{
		if (listener != null)
			listener.onCount(param1, param2, param3);
	}

	public void notifyEvent(String param1, String param2, int param3, long param4, byte param5[]) {
		if (listener != null)
			listener.onBlob(param1, param2, param3, param4, param5);
	}

	public void notifyEvent(String param1, String param2, int param3, int param4, String param5)
	{
		if (listener != null)
			listener.onCode(param1, param2, param3, param4, param5);
	}

	public void logLines(String lines[]) {
	}

}
