package JalraTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The files of this machine, as a script session sees them: a relative path is resolved against
 * the folder the session's script runs from. A write mode ending in '+' appends unless the file
 * is to be written anew.
 */
class LocalFileSystem implements FileSystemAccess
{
    private final OperationContext session;

    LocalFileSystem(OperationContext session)
    {
        this.session = session;
    }

    private File resolve(String path) throws ConnectorException
    {
        return new File(this.session == null ? StringUtils3.resolvePath(path) : this.session.getStrPath(path));
    }

    public InputStream openRead(String path, String mode, boolean isArchive) throws IOException, ConnectorException
    {
        return new FileInputStream(resolve(path));
    }

    public OutputStream openWrite(String path, String mode, boolean overwrite) throws IOException, ConnectorException
    {
        File file = resolve(path);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists())
            Files.createDirectories(parent.toPath());
        return new FileOutputStream(file, !overwrite && mode != null && mode.endsWith("+"));
    }

    public void moveFile(String oldPath, String newPath) throws IOException, ConnectorException
    {
        Files.move(resolve(oldPath).toPath(), resolve(newPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void deleteFile(String path) throws IOException, ConnectorException
    {
        Files.delete(resolve(path).toPath());
    }

    public void createDirectory(String path) throws IOException, ConnectorException
    {
        Files.createDirectories(resolve(path).toPath());
    }

    public String readLink(String path) throws IOException, ConnectorException
    {
        return Files.readSymbolicLink(resolve(path).toPath()).toString();
    }

    public long getFileSize(String path) throws IOException, ConnectorException
    {
        return Files.size(resolve(path).toPath());
    }
}
