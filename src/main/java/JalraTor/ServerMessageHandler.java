/*
 * Receives server output as separate callbacks for status flags, status codes, field descriptions,
 * name lists and binary blobs.
 */
package JalraTor;

public interface ServerMessageHandler
{

    void onStatusFlags(int code, boolean[] flags);

    void onStatusCode(int code);

    void onFieldInfo(String name, int type, int size, String value, boolean[] flags);

    void onNames(String[] names, boolean[] flags);

    void onBlob(byte[] data, String name, long length, int type);

}
