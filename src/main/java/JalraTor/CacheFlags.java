package JalraTor;

/**
 * Which kinds of metadata a connection keeps in its cache.
 */
public class CacheFlags {
    public boolean catalogs;
    public boolean schemas;
    public boolean tables;
    public boolean views;
    public boolean columns;
    public boolean indexes;
    public boolean procedures;
    public boolean procedureParameters;
    public boolean functions;
    public boolean functionParameters;
}
