/*
 * Abstracts file storage for the connector: streams are opened for reading or writing by scope and
 * path, with a flag for archive content, and files can be moved, deleted, sized and link-resolved,
 * and directories created.
 */
package JalraTor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileSystemAccess
{
    InputStream openRead(String scope, String path, boolean isArchive) throws IOException, ConnectorException;

    OutputStream openWrite(String scope, String path, boolean isArchive) throws IOException, ConnectorException;

    void moveFile(String oldPath, String newPath) throws IOException, ConnectorException;

    void deleteFile(String path) throws IOException, ConnectorException;

    void createDirectory(String path) throws IOException, ConnectorException;

    String readLink(String path) throws IOException, ConnectorException;
    
    long getFileSize(String path) throws IOException, ConnectorException;
}
