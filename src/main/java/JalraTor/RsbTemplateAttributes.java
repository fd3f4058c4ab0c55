/*
 * Serves the "_rsb" attribute namespace of a request. Reads resolve authuser, script and the
 * template cache file and key from the current session and the owning request. Writes are accepted
 * only for the two cache attributes. A derived instance keeps the same owner and differs only in
 * its path pattern.
 */
package JalraTor;

import java.util.Vector;

class RsbTemplateAttributes extends RowKey {

	public static final String NAMESPACE_PREFIX = "_rsb";
	
	public String pathPattern = "*";
	
	/**
	 * Supplies the runtime element stack, root path and output stream that the script and cache
	 * attributes read.
	 */
	private RequestContext owner = null;

	public String defaultUser = "";
	
	public RsbTemplateAttributes(RequestContext owner) {
		this.owner = owner;
		this.name = NAMESPACE_PREFIX;
	}
	
	@Override
	public RowKey derive(String pathPattern, boolean wildcard) {
		RsbTemplateAttributes newType = new RsbTemplateAttributes(this.owner);
		newType.pathPattern = pathPattern;
		// defaultUser is not carried over, so a derived instance starts with an empty default
		// user.
		return newType;
	}
	
	@Override
	public String getAttribute(String name, boolean constantOnly) throws ConnectorException {
		String value = null;
		// authuser is matched without regard to case, while script must match exactly.
		if (name.equalsIgnoreCase("authuser")) {
			// Get the current session's user
			LogSession ctx = CurrentContext.getContext();
			if (ctx != null) {
				// If we have an active session, use its user
				String user = ctx.getUserName();
				
				// A missing or empty session user falls back to defaultUser.
				if (user != null && user.length() > 0) return user;
			}
			
			return this.defaultUser;
		}
		else if (name.equals("script")) {
			ElementKind type = (ElementKind) this.owner.runtime.elements.peek();
			if (type instanceof FeedSource) {
				// There is an explicit script location
				value = type.getPath();
			}
			else {
				// Resolve the true script path
				String scriptPath = StringUtils3.normalizePath(StringUtils3.resolvePath(type.getPath()));
				LogSession ctx = CurrentContext.getContext();
				if (ctx != null) {
					// With an active session, make the path relative to the root path
					String rootPath = StringUtils3.normalizePath(this.owner.runtime.rootPath);
					// The root's length is cut from the front, so root "C:/site/" and script
					// "C:/site/a.rsb" give "~/a.rsb". A script path no longer than the root is
					// kept as it is.
					if (scriptPath.indexOf(rootPath) != -1 && rootPath.length() < scriptPath.length()) {
						scriptPath = "~/" + scriptPath.substring(rootPath.length());
					}
					value = scriptPath;
				}
				else {
					value = scriptPath;
				}
			}
		}
		else if (name.equalsIgnoreCase("templateCacheFile")) {
			// The cache attributes exist only when the output is a CacheOutputStream; otherwise
			// they read as null.
			if (this.owner.output instanceof CacheOutputStream) {
				value = ((CacheOutputStream) this.owner.output).getCache().getFile();
			}
		}
		else if (name.equalsIgnoreCase("templateCacheKey")) {
			if (this.owner.output instanceof CacheOutputStream) {
				value = ((CacheOutputStream) this.owner.output).getCache().getKey();
			}
		}
		
		return value;
	}

	@Override
	public void setAttribute(String name, String value)
			throws ConnectorException {
		if (name.equalsIgnoreCase("templateCacheFile")) {
			if (this.owner.output instanceof CacheOutputStream) {
				CacheStream result = ((CacheOutputStream) this.owner.output).getCache();
				// The literal text NULL clears the cache file rather than storing that text.
				if (value.equals("NULL")) {
					result.setFile(null);
				}
				else {
					result.setFile(value);
				}
			}
		}
		else if (name.equalsIgnoreCase("templateCacheKey")) {
			if (this.owner.output instanceof CacheOutputStream) {
				CacheStream result = ((CacheOutputStream) this.owner.output).getCache();
				if (value.equals("NULL")) {
					result.setKey(null);
				}
				else {
					result.setKey(value);
				}
			}
		}
		else {
			// Every other name, authuser and script included, cannot be set.
			throw new ConnectorException("rsb", "The attribute " + name + " cannot be set.");
		}
	}

	@Override
	public Vector getAttributeNames(String pathPattern, boolean wildcard) {
		// The same three names come back for any pattern; authuser can be read but is not listed.
		Vector attributes = new Vector();
		
		String[] fixedAttributes = new String[] {
			"script",
			"templateCacheFile",
			"templateCacheKey"
		};
		
		for(int i=0; i<fixedAttributes.length; i++) {
			attributes.add(fixedAttributes[i]);
		}
		
		return attributes;
	}

}
