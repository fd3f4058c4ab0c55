package JalraTor;

public class OperatorDef {

	private static final String RSB_PREFIX = "rsb:";
	private static final String API_PREFIX = "api:";
	private static final String ARC_PREFIX = "arc:";
	private static final String RSB_TYPE = "rsb";
	private static final String API_TYPE = "api";
	private static final String ARC_TYPE = "arc";

	private String defaultName = null;
	private String rsbName = null;
	private String apiName = null;
	private String arcName = null;
	private String[] aliases = null;

	public OperatorDef(String defaultName, String rsb_name, String api_name, String arc_name, String ... aliases) {
		this.defaultName = defaultName;
		this.rsbName = rsb_name;
		this.apiName = api_name;
		this.arcName = arc_name;
		this.aliases = aliases;
	}

	/**
	 * Picks the name for the node's type: rsb, api or arc use their configured names, any other
	 * type gets "type:defaultName". A null node or empty type means rsb, and an empty configured
	 * name falls back to "type:" plus the node's name.
	 */
	public String buildKey(XmlNode xn) {
		String type = RSB_TYPE;
		String nameString = null;
		
		if (xn != null && !StringUtils3.isNullOrEmpty(xn.getType())) {
			type = xn.getType();
		}

		if(RSB_TYPE.equals(type)) {
			nameString = this.rsbName;
		}else if(API_TYPE.equals(type)) {
			nameString = this.apiName;
		}else if(ARC_TYPE.equals(type)) {
			nameString = this.arcName;
		}else {
			nameString = type + ":" + this.defaultName;
		}
		
		if (StringUtils3.isNullOrEmpty(nameString)) {
			nameString = type + ":" + (xn == null ? this.defaultName : xn.getName());
		}
		
		return nameString;
	}

	/**
	 * Same mapping as buildKey but from a key's prefix; a configured name that is null is returned
	 * as null, with no fallback.
	 */
	public String resolveKey(String key) {
		String srcType = prefixOf(key);
		String dstType = null;
		
		if(RSB_TYPE.equals(srcType)) {
			dstType = this.rsbName;
		}else if(API_TYPE.equals(srcType)) {
			dstType = this.apiName;
		}else if(ARC_TYPE.equals(srcType)) {
			dstType = this.arcName;
		}else {
			dstType = srcType + ":" + this.defaultName;  
		}		
		return dstType;
	}

	/**
	 * Case-insensitive match against the default name, then each alias in order; a null name never
	 * matches.
	 */
	public boolean matches(String name) {
		if (name == null) {
			return false;
		}

		if (StringUtils3.matchesIgnoreCase(name, defaultName)) {
			return true;
		}

		if (aliases != null) {
			for (int i = 0; i < aliases.length; i++) {
				if (StringUtils3.matchesIgnoreCase(name, aliases[i])) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Text before the first colon, defaulting to rsb for null, empty or colon-less keys; a leading
	 * colon (colon at index 0) also gives rsb.
	 */
	public static String prefixOf(String key) {
		String r = RSB_TYPE;

		if (!StringUtils3.isNullOrEmpty(key)) {
			int colon = key.indexOf(':');
			if (colon > 0) {
				r = key.substring(0, colon);
			}
		}

		return r;
	}

	public static boolean hasPrefix(String key) {
		// Only the three known prefixes count; any other "x:" key is treated as unprefixed.
		return key != null && (key.startsWith(RSB_PREFIX) || key.startsWith(API_PREFIX) || key.startsWith(ARC_PREFIX));
	}

	public static String withPrefix(String key, String value) {
		// Null or empty values pass through unchanged, so no bare "rsb:" is produced.
		if (StringUtils3.isNullOrEmpty(value)) {
			return value;
		}

		return prefixOf(key) + ":" + value;
	}

	public static void registerPrefixes(PrefixTable tree) {
		if (tree == null) {
			return;
		}

		tree.addPrefix(RSB_PREFIX);
		tree.addPrefix(API_PREFIX);
		tree.addPrefix(ARC_PREFIX);
	}
}
