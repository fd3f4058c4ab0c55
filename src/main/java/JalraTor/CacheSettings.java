/*
 * Holds a mutable set of cache connection settings: plain int, boolean and long fields, plus text
 * fields each backed by its own TextBuffer. The constructor allocates every buffer once and then
 * calls reset, which zeroes the plain fields and clears the buffers in place. The string accessors
 * pass straight through to the buffers. hashAlgorithm_ chooses which of three stored digest values
 * getHashValue returns, and its setter enforces the range 0 to 2. clone gives the copy fresh
 * buffers so later changes to either object stay separate.
 */
package JalraTor;

public class CacheSettings implements Cloneable
{
  /**
   * Plain counter with no validation; reset sets it back to 0.
   */
  private int revision_;
  private TextBuffer keyName_;
  private TextBuffer tableName_;
  /**
   * Has no getter of its own; it is read only through getHashValue when hashAlgorithm_ is 1.
   */
  private TextBuffer digestKey_;
  private TextBuffer dataPath_;
  private boolean enabled_;
  private TextBuffer userName_;
  private TextBuffer password_;
  private TextBuffer serverName_;
  /**
   * Kept in the range 0 to 2 by setHashAlgorithm; after construction or reset it is 0, which
   * selects md5Digest_.
   */
  private int hashAlgorithm_;
  private TextBuffer columnName_;
  private TextBuffer schemaName_;
  private TextBuffer catalogName_;
  private TextBuffer domainName_;
  private TextBuffer hostName_;
  private TextBuffer proxyName_;
  private TextBuffer authToken_;
  /**
   * Like sha256Digest_, it is only written directly and is read back through getHashValue
   * (algorithm 0 here, 2 for sha256Digest_).
   */
  private TextBuffer md5Digest_;
  private TextBuffer sha256Digest_;
  private long expiryTime_;
  private int maxSize_;
  private TextBuffer checksum_;
  
  public CacheSettings()
  {
    // The buffers must exist before reset runs at the end of the constructor, because reset calls
    // clear on each one.
    keyName_ = new TextBuffer();
    tableName_ = new TextBuffer();
    digestKey_ = new TextBuffer();
    dataPath_ = new TextBuffer();
    userName_ = new TextBuffer();
    password_ = new TextBuffer();
    serverName_ = new TextBuffer();
    columnName_ = new TextBuffer();
    schemaName_ = new TextBuffer();
    catalogName_ = new TextBuffer();
    domainName_ = new TextBuffer();
    hostName_ = new TextBuffer();
    proxyName_ = new TextBuffer();
    authToken_ = new TextBuffer();
    md5Digest_ = new TextBuffer();
    sha256Digest_ = new TextBuffer();
    checksum_ = new TextBuffer();
    
    reset();
  }
  
  /**
   * Clears the buffers instead of replacing them, so each field keeps the same TextBuffer object
   * for the lifetime of this instance. After this call numbers are 0, enabled_ is false and
   * hashAlgorithm_ selects the MD5 slot.
   */
  public void reset()
  {
    revision_ = 0;
    enabled_ = false;
    hashAlgorithm_ = 0;
    expiryTime_ = 0L;
    maxSize_ = 0;
    
    keyName_.clear();
    tableName_.clear();
    digestKey_.clear();
    dataPath_.clear();
    userName_.clear();
    password_.clear();
    serverName_.clear();
    columnName_.clear();
    schemaName_.clear();
    catalogName_.clear();
    domainName_.clear();
    hostName_.clear();
    proxyName_.clear();
    authToken_.clear();
    md5Digest_.clear();
    sha256Digest_.clear();
    checksum_.clear();
  }
  
  public int getRevision()
  {
    return revision_;
  }
  
  public void setRevision(int value)
  {
    revision_ = value;
  }
  
  public String getKeyName()
  {
    return keyName_.getValue();
  }
  
  public void setKeyName(String value)
  {
    keyName_.setValue(value);
  }
  
  public String getTableName()
  {
    return tableName_.getValue();
  }
  
  public void setTableName(String value)
  {
    tableName_.setValue(value);
  }
  
  public void setDigestKey(String value)
  {
    digestKey_.setValue(value);
  }
  
  public String getDataPath()
  {
    return dataPath_.getValue();
  }
  
  public void setDataPath(String value)
  {
    dataPath_.setValue(value);
  }
  
  public boolean getEnabled()
  {
    return enabled_;
  }
  
  public void setEnabled(boolean value)
  {
    enabled_ = value;
  }
  
  public String getUserName()
  {
    return userName_.getValue();
  }
  
  public void setUserName(String value)
  {
    userName_.setValue(value);
  }
  
  public String getPassword()
  {
    return password_.getValue();
  }
  
  public void setPassword(String value)
  {
    password_.setValue(value);
  }
  
  public String getServerName()
  {
    return serverName_.getValue();
  }
  
  public void setServerName(String value)
  {
    serverName_.setValue(value);
  }
  
  // Returns the digest matching the selected hash algorithm.
  public String getHashValue()
  {
    switch (hashAlgorithm_)
    {
      // For example, after setHashAlgorithm(2) and setSha256Digest("abc"), this switch returns
      // "abc", whatever is stored in the other two digest fields.
      case 0: 
        return md5Digest_.getValue();
      case 1: 
        return digestKey_.getValue();
      case 2: 
        return sha256Digest_.getValue();
    }
    return "";
  }
  
  public int getHashAlgorithm()
  {
    return hashAlgorithm_;
  }
  
  public void setHashAlgorithm(int value)
  {
    // Only 0, 1 and 2 are accepted; for example 3 or -1 throws ProtocolException with code 202 and
    // leaves the current algorithm unchanged.
    if ((value >= 0) && (value < 3))
      hashAlgorithm_ = value;
    else
      throw new ProtocolException(202, "Invalid HashAlgorithm value.");
  }
  
  public String getColumnName()
  {
    return columnName_.getValue();
  }
  
  public void setColumnName(String value)
  {
    columnName_.setValue(value);
  }
  
  public String getSchemaName()
  {
    return schemaName_.getValue();
  }
  
  public void setSchemaName(String value)
  {
    schemaName_.setValue(value);
  }
  
  public String getCatalogName()
  {
    return catalogName_.getValue();
  }
  
  public void setCatalogName(String value)
  {
    catalogName_.setValue(value);
  }
  
  public String getDomainName()
  {
    return domainName_.getValue();
  }
  
  public void setDomainName(String value)
  {
    domainName_.setValue(value);
  }
  
  public String getHostName()
  {
    return hostName_.getValue();
  }
  
  public void setHostName(String value)
  {
    hostName_.setValue(value);
  }
  
  public String getProxyName()
  {
    return proxyName_.getValue();
  }
  
  public void setProxyName(String value)
  {
    proxyName_.setValue(value);
  }
  
  public String getAuthToken()
  {
    return authToken_.getValue();
  }
  
  public void setAuthToken(String value)
  {
    authToken_.setValue(value);
  }
  
  public void setMd5Digest(String value)
  {
    md5Digest_.setValue(value);
  }
  
  public void setSha256Digest(String value)
  {
    sha256Digest_.setValue(value);
  }
  
  public long getExpiryTime()
  {
    return expiryTime_;
  }
  
  /**
   * Stored as given with no range check; reset restores 0.
   */
  public void setExpiryTime(long value)
  {
    expiryTime_ = value;
  }
  
  public int getMaxSize()
  {
    return maxSize_;
  }
  
  /**
   * Stored as given with no range check; reset restores 0.
   */
  public void setMaxSize(int value)
  {
    maxSize_ = value;
  }
  
  public String getChecksum()
  {
    return checksum_.getValue();
  }
  
  public void setChecksum(String value)
  {
    checksum_.setValue(value);
  }

  
  /**
   * The clone gets its own TextBuffer for every text field, holding the same value, so a setter or
   * reset on one does not change the other's text fields.
   */
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone copies the int, boolean and long fields by value but would leave both objects
    // sharing each TextBuffer, which the assignments below replace.
    CacheSettings copy = (CacheSettings) super.clone();
    copy.keyName_ = copyOf(keyName_);
    copy.tableName_ = copyOf(tableName_);
    copy.digestKey_ = copyOf(digestKey_);
    copy.dataPath_ = copyOf(dataPath_);
    copy.userName_ = copyOf(userName_);
    copy.password_ = copyOf(password_);
    copy.serverName_ = copyOf(serverName_);
    copy.columnName_ = copyOf(columnName_);
    copy.schemaName_ = copyOf(schemaName_);
    copy.catalogName_ = copyOf(catalogName_);
    copy.domainName_ = copyOf(domainName_);
    copy.hostName_ = copyOf(hostName_);
    copy.proxyName_ = copyOf(proxyName_);
    copy.authToken_ = copyOf(authToken_);
    copy.md5Digest_ = copyOf(md5Digest_);
    copy.sha256Digest_ = copyOf(sha256Digest_);
    copy.checksum_ = copyOf(checksum_);
    return copy;
  }

  /**
   * Copies by passing the getValue result into a new buffer's setValue, so the copy holds exactly
   * what getValue reported for the source.
   */
  private static TextBuffer copyOf(TextBuffer source)
  {
    TextBuffer copy = new TextBuffer();
    copy.setValue(source.getValue());
    return copy;
  }
}
