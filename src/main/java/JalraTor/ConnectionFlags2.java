/*
 * Holds one connection's on/off switches as public mutable flags, each starting at its declared
 * default.
 */
package JalraTor;

class ConnectionFlags2
{
    public boolean useCache = true;
    public boolean forwardOnly = false;
    public boolean autoCommit = true;
    public boolean readOnly = false;
    public boolean scrollable = false;
    public boolean closed = false;
}
