package JalraTor;

/** Class used to store the details of a server connection */
public class ServerSettings {

	private TextBuffer		host;
	private TextBuffer		port;
	private TextBuffer		user;
	private TextBuffer		password;

	/**
	 * Constructs a new <CODE>ServerSettings</CODE> object and initializes the properties.
	 */
	public ServerSettings() {
		// Each field is created once here and then only cleared or overwritten, so the getters
		// never hit a null buffer.
		host = new TextBuffer();
		port = new TextBuffer();
		user = new TextBuffer();
		password = new TextBuffer();

		reset();
	}

	/**
	 * Constructs a new <CODE>ServerSettings</CODE> object and sets the properties to the
	 * given values.
	 */
	public ServerSettings(String port, String user, String password, String host) {
		// Calls the default constructor first so the buffers exist and are cleared before the
		// setters run; the parameter order is port, user, password, host, which differs from the
		// field order.
		this();
		setPort(port);
		setUser(user);
		setPassword(password);
		setHost(host);
	}

	/** Resets all settings. */
	public void reset() {
		this.host.clear();;
		this.port.clear();
		this.user.clear();
		this.password.clear();
	}

	/**
	 * The host of the server.
	 * 
	 * @return host of the server.
	 */
	public String getHost() {
		return host.getValue();
	}
	
	/**
	 * Sets the host of the server.
	 * 
	 * @param host host of the server.
	 */
	public void setHost(String host) {
		this.host.setValue(host);
	}

	/**
	 * The port used by the server.
	 * 
	 * @return the port used by the server.
	 */
	public String getPort() {
		return port.getValue();
	}
	
	/**
	 * Sets the port used by the server.
	 * 
	 * @param port the port used by the server.
	 */
	public void setPort(String port) {
		this.port.setValue(port);
	}
	
	/**
	 * The user name used to connect to the server.
	 * 
	 * @return the user name used to connect to the server.
	 */
	public String getUser() {
		return user.getValue();
	}
	
	/**
	 * The user name used to connect to the server.
	 * 
	 * @param user the user name used to connect to the server.
	 */
	public void setUser(String user) {
		this.user.setValue(user);
	}
	
	/**
	 * The password used to connect to the server.
	 * 
	 * @return the password used to connect to the server.
	 */
	public String getPassword() {
		return password.getValue();
	}
	
	/**
	 * The password used to connect to the server.
	 * 
	 * @param password the password used to connect to the server.
	 */
	public void setPassword(String password) {
		this.password.setValue(password);
	}

	/**
	 * Uses Object.clone, so the copy shares the same TextBuffer instances with the original; a
	 * change through one is seen by the other.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
