package JalraTor;

/**
 * Base of the entries of an archive. An entry whose content has not been set holds DEFAULT_DATA,
 * an empty array, rather than null.
 */
public abstract class ArchiveItem implements Cloneable
{
    protected static final byte[] DEFAULT_DATA = new byte[0];
}
