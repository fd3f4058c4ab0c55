package JalraTor;

/**
 * A document attached to an EDI interchange: its content comes either from bytes held in memory
 * or from a file path, and it travels under a content type and a file name.
 */
public class EdiAttachment
{
  protected byte[] data;
  protected String filePath;
  protected String contentType;
  protected String fileName;

  public EdiAttachment(String filePath, String contentType, String fileName)
  {
    this.filePath = filePath;
    this.contentType = contentType;
    this.fileName = fileName;
  }

  public EdiAttachment(byte[] data, String contentType, String fileName)
  {
    this.data = data;
    this.contentType = contentType;
    this.fileName = fileName;
  }
}
