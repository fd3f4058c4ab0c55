/*
 * Declares the session event callbacks, which resemble the message events plus onRecord. It also
 * declares four lookups a session asks of its listener: listing tables by pattern, resolving a
 * table name, and giving the table types and the product name.
 */
package JalraTor;

import java.util.Vector;

/**
 * Callback interface for session events. A listener also gives the table listing, name
 * resolution, table types and product name of its session.
 */
public interface SessionListener extends BlobSink
{
    void onError(int code, String description);

    void onLog(String source, int level, String message);

    void onStatus(int code, String description);

    void onHeader(String name, String value);

    void onConfirm(String prompt, boolean[] accept);

    void onCertificate(String certificate, String subject, String issuer, String status, String details,
    	   boolean trusted);

    void onEvent(String name, int code, String data);

    void onMessage(int code, String message, String type);

    void onStart(int direction);

    void onTransfer(int direction, long count, int percent, byte[] data);

    void onFinish(int direction);

    void onClosed(int code, String description);

    void onSetting(String name, String value);

    /**
     * Carries one indexed record with its name, value, type, endpoints, path, status and details.
     */
    void onRecord(int index, String name, String value, String type, String source,
    	   String target, String path, String status, String details, String extra);

    /**
     * listTables and resolveName report failure with ConnectorException; getTableTypes and
     * getProductName declare no checked exception.
     */
    public abstract Vector listTables(String includePattern) throws ConnectorException;
    public abstract String resolveName(String tableName, String typeFilter) throws ConnectorException;
    public abstract String[] getTableTypes();
    public abstract String getProductName();
}
