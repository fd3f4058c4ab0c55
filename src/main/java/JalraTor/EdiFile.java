package JalraTor;

/**
 * Represents the raw edi document.
 */
public class EdiFile extends EdiAttachment
{
  /**
   * Initializes a new instance of the <see cref="EdiFile"/> class.
   */
  public EdiFile()
  {
    // The default attachment has empty content, type X12 and the fixed file name edi.dat.
    super("", "X12", "edi.dat");
  }

  /**
   *Initializes a new instance of the <see cref="EdiFile"/> class using the specified binary data and file type.
   */
  public EdiFile(byte[] documentData, String contentType)
  {
    // Every constructor uses the same attachment file name, edi.dat.
    super(documentData, contentType, "edi.dat");
  }

  /**
   * Initializes a new instance of the <see cref="EdiFile"/> class using the specified content type and file path.
   */
  public EdiFile(String filePath, String contentType)
  {
    super(filePath, contentType, "edi.dat");
  }
}
