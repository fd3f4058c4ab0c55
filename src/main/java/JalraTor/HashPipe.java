package JalraTor;

/**
 * Computes the digest value for the output of the last processor in a pipe.
 * <p>
 * The output of the last processor is hashed as it passes through. It is buffered only when the
 * logger is at level 3, so that it can be logged.
 */
class HashPipe extends TransformPipe
{

  /**
   * The name of the digest algorithm used by this object.
   */
  private TextBuffer algorithmName;

  /**
   * The buffer to accumulate the output of the last processor. This field is used for logging
   * only.
   */
  private TextBuffer outputBuffer;

  /**
   * The object that computes the digest value.
   */
  private HashStream hasher;

  /**
   * The byte count of the content passed to the hasher.
   */
  private long byteCount;

  /**
   * Constructs an object.
   */
  public HashPipe()
  {
    // The digest starts as it is, with an empty name, until algorithmCode is called.
    algorithmName = new TextBuffer();
    outputBuffer = new TextBuffer();
    hasher = new HashStream(null, new Object());
    // The raw digest bytes are kept; onProgress does the hex encoding itself.
    hasher.setEncodeOutput(false);
    byteCount = 0;
  }

  /**
   * Specifies the message digest code for a pipe. Use "SHA1", "SHA256" or "SHA512".
   *
   * @param code the digest code
   */
  public void algorithmCode(String code)
  {
    algorithmName.setText(code);
    // SHA1, SHA256 and SHA512 map to algorithm codes 0, 2 and 4; any other name throws error 602.
    if (algorithmName.isValue("SHA1"))
    {
      hasher.setAlgorithm(0);
    }
    else if (algorithmName.isValue("SHA256"))
    {
      hasher.setAlgorithm(2);
    }
    else if (algorithmName.isValue("SHA512"))
    {
      hasher.setAlgorithm(4);
    }
    else
    {
      TextBuffer message = new TextBuffer();
      message.setText("The hash algorithm '{0}' is not supported.");
      message.replace("{0}", code);
      throw new ProtocolException(602, message.getText());
    }
  }

  public void setByteCount(long count)
  {
    byteCount = count;
  }

  public long getByteCount()
  {
    return byteCount;
  }

  @Override
  public void onMessage(int place, String value)
  {
    // Only the last processor's output is hashed; the others go to the base pipe.
    if (place != getProcessorCount() - 1)
    {
      super.onMessage(place, value);
      return;
    }

    updateDigest(value);

    byte[] data = ByteUtil.toBytes(value);
    // The count grows by the byte length of each chunk, not its character count.
    byteCount += data.length;
    hasher.processBytes(data, false);
  }

  @Override
  public void onProgress(int place)
  {
    if (place != getProcessorCount() - 1)
    {
      super.onProgress(place);
      return;
    }

    // An empty final block ends the digest before it is read.
    hasher.processBytes(new byte[0], true);

    // Write the digest as a hex string to the output.
    output.write(ByteUtil.toBytes(ByteUtil.toHexString(hasher.getDigest())));
  }

  /**
   * Sends to the log the digest method, the input of each processor, the output of the last
   * processor and the digest value of the pipe.
   */
  @Override
  protected void logPipe()
  {
    if (getLogger() == null)
    {
      return;
    }

    logLine(formatMessage("The digest method of the pipe is {0}.", algorithmName.getText()));

    logLine(formatMessage("There are {0} XML processors.", processors.size()));

    for (int i = 0; i < processors.size(); i++)
    {
      XmlStreamWriter processor = (XmlStreamWriter)processors.get(i);
      logLine(formatMessage("Input for processor {0}:", i));
      logLine(processor.describe());
      // Drop the processor input once it has been logged.
      processor.setInput("");
    }

    logText("Output for the last processor:");
    logText(outputBuffer.getText());

    logLine("The digest value of the pipe:");
    logLine(output.getText());
    // The buffer is emptied after logging so the next run starts fresh.
    outputBuffer.clear();
  }

  private void updateDigest(String value)
  {
    // Buffer the output only when it will be logged.
    if (getLogger() != null && getLogger().getLevel() == 3)
    {
      outputBuffer.append(value);
    }
  }
}
