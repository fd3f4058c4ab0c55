package JalraTor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Store of records kept in one file that several processes share, each record a list of named
 * values. open reads the whole file, and close writes it back when a record was registered in
 * between; the caller holds the file's lock around both. The file is protected with the key of
 * the secret.
 */
class FileSharedStorage implements SessionStore
{
  private final String fileName;
  private final FileUtilSecret secret;
  private Hashtable<String, ResultRow> records = new Hashtable<String, ResultRow>();
  private boolean changed = false;

  public FileSharedStorage(String fileName, FileUtilSecret secret)
  {
    this.fileName = fileName;
    this.secret = secret == null ? FileUtilSecret.DEFAULT : secret;
  }

  @Override
  public void open() throws ConnectorException
  {
    records = new Hashtable<String, ResultRow>();
    changed = false;
    if (!StringUtils3.fileExists(fileName))
      return;

    DataInputStream input = new DataInputStream(ProtectedFiles.openInput(secret, fileName, ProtectedFiles.LEVEL_SHARED));
    try
    {
      int count = input.readInt();
      for (int i = 0; i < count; i++)
      {
        String identifier = input.readUTF();
        ResultRow record = RowBufferFactory.create();
        int size = input.readInt();
        for (int j = 0; j < size; j++)
        {
          String name = input.readUTF();
          record.setAttribute(name, input.readBoolean() ? input.readUTF() : null);
        }
        records.put(identifier, record);
      }
    }
    catch (IOException ex)
    {
      throw new ConnectorException("SharedStorage", "Unable to read the shared storage file: " + StringUtils3.getErrorMessage(ex), ex);
    }
    finally
    {
      closeQuietly(input);
    }
  }

  @Override
  public void close() throws ConnectorException
  {
    if (!changed)
      return;

    DataOutputStream output = new DataOutputStream(ProtectedFiles.openOutput(secret, fileName, ProtectedFiles.LEVEL_SHARED, false));
    try
    {
      output.writeInt(records.size());
      for (Enumeration<String> e = records.keys(); e.hasMoreElements(); )
      {
        String identifier = e.nextElement();
        ResultRow record = records.get(identifier);
        String[] names = record.getAllNames();
        output.writeUTF(identifier);
        output.writeInt(names.length);
        for (String name : names)
        {
          String value = record.getAttribute(name);
          output.writeUTF(name);
          output.writeBoolean(value != null);
          if (value != null)
            output.writeUTF(value);
        }
      }
      output.flush();
      changed = false;
    }
    catch (IOException ex)
    {
      throw new ConnectorException("SharedStorage", "Unable to write the shared storage file: " + StringUtils3.getErrorMessage(ex), ex);
    }
    finally
    {
      closeQuietly(output);
    }
  }

  @Override
  public ResultRow lookup(String identifier) throws ConnectorException
  {
    return records.get(identifier);
  }

  /**
   * A null record removes the identifier, as in MemorySharedStorage.
   */
  @Override
  public void register(String identifier, ResultRow record) throws ConnectorException
  {
    if (record == null)
      records.remove(identifier);
    else
      records.put(identifier, record);
    changed = true;
  }

  private static void closeQuietly(java.io.Closeable stream)
  {
    try
    {
      stream.close();
    }
    catch (IOException ex)
    {
      // the records are already read or written
    }
  }
}
