package JalraTor;

import java.util.Enumeration;

/**
 * Represents an <b>import</b> element, which adds a library with an optional namespace and prefix.
 */
class ImportElement implements CompilableNode {
	static final OperatorDef IMPORT_KEY = new OperatorDef("import", "rsb:import", "api:import", "arc:import");

	/** The name of this node. */
	private String name = null;

	/** The Library , Namespace and Prefix attribute of the import element. */
	private FormatterParser libAttribute, nsAttribute, prefixAttribute;

	/** The XmlNode that represents this element. */
	protected XmlNode element;

	/** Context-specific base path for any relative references in nodes */
	private String basePath = null;

	/**
	 * Generates the final JAVA code to represent this element.
	 * 
	 * @param writer
	 *          The writer to which the code is to be written.
	 * @throws ConnectorException
	 *           If it fails.
	 */
	@Override
	public void compile(SourceBuilder writer) throws ConnectorException {
		writer.unsupported(getName());
	}

	@Override
	public void execute(RequestContext rc) throws ConnectorException {
		// The lib attribute is always present, because the constructor throws without it.
		String libPath = resolveLib(rc, libAttribute.evaluate(rc));
		// ns and prefix are optional and are passed as null when absent.
		rc.getExtensionRegistry().addImport(libPath, nsAttribute != null ? nsAttribute.evaluate(rc) : null,
				prefixAttribute != null ? prefixAttribute.evaluate(rc) : null);
	}

	/**
	 * Candidates are tried in a fixed order: absolute path, settings base directory, home
	 * expansion, element base path, then lookup via findMatch. Each step tries the bare path and
	 * then the path with ".jar". If nothing exists, libPath is returned unchanged.
	 */
	private String resolveLib(RequestContext rc, String libPath) {
		// Absolute paths are used as given.
		if (StringUtils.isAbsolutePath(libPath))
			return libPath;

		// Relative to the settings' base directory.
		String resolvedPath = StringUtils3.resolvePath(rc.settings.baseDir, libPath);
		if (StringUtils3.fileExists(resolvedPath))
			return resolvedPath;

		if (StringUtils3.fileExists(resolvedPath + ".jar"))
			return resolvedPath + ".jar"; //$NON-NLS-1$

		// Paths containing '~' are expanded first.
		if (libPath.indexOf('~') != -1) {
			// Home expansion is attempted only when the path contains '~'.
			String path = StringMatch.expandHomePath(rc, libPath);
			if (StringUtils3.fileExists(path))
				return path;
			if (StringUtils3.fileExists(path + ".jar"))
				return path + ".jar";
		}

		// Relative to this element's base path.
		resolvedPath = StringUtils3.resolvePath(basePath, libPath);
		if (StringUtils3.fileExists(resolvedPath))
			return resolvedPath;

		if (StringUtils3.fileExists(resolvedPath + ".jar"))
			return resolvedPath + ".jar";
		
		StringMatch match = StringMatch.findMatch(rc, libPath);
		// findMatch is expected to return a non-null result whose path may not exist.
		if (StringUtils3.fileExists(match.path))
			return match.path;

		match = StringMatch.findMatch(rc, libPath + ".jar");
		if (StringUtils3.fileExists(match.path))
			return match.path;

		return libPath;
	}

	/**
	 * Gets the name of the import.
	 * 
	 * @return The name of the import.
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Creates an <b>Import</b> element.
	 * 
	 * @param nodeElem
	 *            The XmlNode that represents this element.
	 * @throws ConfigurationException
	 *           If an error occurs while parsing the configuration file.
	 */
	public ImportElement(final XmlNode nodeElem) throws ConfigurationException {
		this.element = nodeElem;
		this.name = IMPORT_KEY.buildKey(element);
		// The base path is captured at construction and later used for relative library paths.
		this.basePath = StringUtils3.getDirectoryName(this.element.getScriptPath());

		// The content is parsed; the result is not kept.
		ParserFactory.createParser(this.element.getParent());

		// Only lib, prefix and ns are accepted, compared case-insensitively; any other attribute
		// aborts construction.
		for (Enumeration enumeration = this.element.attributes.elements(); enumeration.hasMoreElements();) {
			XmlAttribute attr = (XmlAttribute) enumeration.nextElement();
			String n = attr.getName();
			String v = attr.getValue();
			if (n.equalsIgnoreCase("lib")) { //$NON-NLS-1$
				libAttribute = new FormatterParser(v, this.element);
			} else if (n.equalsIgnoreCase("prefix")) { //$NON-NLS-1$
				prefixAttribute = new FormatterParser(v, this.element);
			} else if (n.equalsIgnoreCase("ns")) { //$NON-NLS-1$
				nsAttribute = new FormatterParser(v, this.element);
			} else {
				throw new ConfigurationException(getName(), "Unknown attribute " + n + ".", this.element);
			}
		}

		// Make sure we have all of the information required to complete the import.
		if (libAttribute == null) {
			throw new ConfigurationException(getName(), "Attribute 'lib' must be specified for " + getName() + ".",
					this.element);
		}
		// A prefix is meaningless without a namespace, so prefix requires ns; ns alone is allowed.
		if (prefixAttribute != null && nsAttribute == null) {
			throw new ConfigurationException(getName(),
					"Attribute 'ns' must be specified with the 'prefix' attribute in " + getName() + ".", this.element);
		}
	}

}
