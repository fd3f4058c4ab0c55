package JalraTor;

/**
* ResourceLocation holds the name, server and folder of a resource together
* with its display name.
*/
class ResourceLocation {
	public String name;
	public String server;
	public String folder;
	public String displayName;
	 
	private String extra;
	
	/**
	 * All parts start as empty strings so getFullPath and matchesLocation never see null.
	 */
	public ResourceLocation() {
		this.name = "";
		this.server = "";
		this.folder = "";
		this.displayName = "";
	}

	public ResourceLocation(String name) {
		this.name = name;
		this.server = "";
		this.folder = "";
		
		this.displayName = name;
	}
	
	/**
	 * @param server
	 * @param name
	 * @param folderPath
	 */
	public ResourceLocation(String server, String name, String folderPath) {
		this.name = name;
		this.folder = folderPath;
		
		this.setServer(server);
	}
	
	/**
	 * @param server
	 * @param name
	 * @param folderPath
	 * @param displayName
	 */
	public ResourceLocation(String server, String name, String folderPath, String displayName) {
		this.name = name;
		this.server = server;
		this.folder = folderPath;
		
		this.displayName = displayName;
	}

	public ResourceLocation(ResourceLocation source) {
        this.name = source.name;
        this.server = source.server;
        this.folder = source.folder;
        this.displayName = source.displayName;
	}

	/**
	 * Joins folder and name with one slash, e.g. folder "a" and name "b" give "a/b", folder "a/"
	 * gives "a/b", empty folder gives "b".
	 */
	public String getFullPath() {
		String part = this.name;
		if (folder.length() > 0) {
				if (!folder.endsWith("/")) {
					part = "/" + part;
				}
		}
		
		return folder + part;
	}

	public void setServer(String instance1) {
		this.server = instance1;
		
		// the display name is prefixed with the server when one is set
		if (this.server.length() > 0) {
			this.displayName = this.server + ":" + this.name;
		} 
		else {
			this.displayName = this.name;
		}
	}
	public void setName(String name1) {
		this.name = name1;
		
		// refreshes the display name
		this.setServer(this.server);
	}

	/**
	 * Comparisons ignore case; a null argument throws at the full-path comparison when the first
	 * two do not match.
	 */
	public boolean matchesLocation(String instance) {
		// matches the display name, the name or the full path
		if (this.displayName.equalsIgnoreCase(instance)) {
			return true;
		}
		else if (this.name.equalsIgnoreCase(instance)) {
			return true;
		}
		else if (instance.equalsIgnoreCase(this.getFullPath())) {
			return true;
		}
		
		return false;
	}
	
}
