package JalraTor;

/**
 * The settings that the system tables read while they build their columns and rows. The
 * connection wrapper fills them from the connection's properties.
 */
class ResolverSettings {
    public boolean normalizeNames;
    public boolean convertNames;
    public boolean transformNames;
    public boolean reportMetadataExceptions;
    public boolean upperCaseIdentifiers;
}
