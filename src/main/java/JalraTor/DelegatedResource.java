/*
 * Stands in for a resource whose key comes from a source file's class path and name, forwarding
 * getSource and load to the real resource. resolve must run first, because until then delegate is
 * null.
 */
package JalraTor;

class DelegatedResource implements FeedSource {
    private String key;
    private String target;
    private FeedSource delegate = null;
    private String source;

    public DelegatedResource(String source, String path) throws ConnectorException {
        this.source = source;
        this.target = path;
        String className = SourceBuilder.classPathFor(source);
        this.key = className + "." + SourceBuilder.classNameFromFile(source);
    }

    public boolean isResolved() {
        return this.delegate != null;
    }

    /**
     * Looks up the delegate resource and sets its paths.
     *
     * @param settings
     * @throws ConnectorException
     */
    public void resolve(RequestContext settings) throws ConnectorException {
        this.delegate = settings.getResource(this.key);
        setPaths(settings, this.delegate, this.target, this.source);
    }

    @Override
    public ElementKind getSource() {
        return this.delegate.getSource();
    }

    @Override
    public void load(RequestContext settings) throws ConnectorException {
        this.delegate.load(settings);
    }

    /**
     * Resolves path against dir, normalizes it and keeps the part before the last '/' as the
     * directory: "a/b/c.rsb" gives "a/b" and "/c.rsb" gives "". If resolution throws, the caller's
     * dir and path are applied unchanged.
     */
    public static void setPaths(RequestContext settings, FeedSource delegate, String dir, String path) {
        try {
            path = StringUtils3.normalizePath(StringMatch.resolvePath(settings, dir, path));
            int pos = path.lastIndexOf('/');
            dir = "";
            if (pos > 0)
                dir = path.substring(0, pos);
        } catch (Exception e) {
        }

        delegate.getSource().setDirectory(dir);
        delegate.getSource().setPath(path);
    }
}
