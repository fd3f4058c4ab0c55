package JalraTor;

/**
 * <p>This class is used to wrap a given object in a MimeEncoder.</p>
 *
 * @see JalraTor.MimePartData
 */
class WrappedObject extends MimeEncoder
{

  /**
   * Initializes the encoder with the given object.
   *
   * @param object input message object
   */
  public WrappedObject(Object object)
  {
    // No name is given; the object is the content to encode.
    super(null, object);
  }

  @Override
  protected MimePart createPart()
  {
    // Each call builds a new part that refers back to this encoder.
    return new MimePartData(false, this);
  }
}
