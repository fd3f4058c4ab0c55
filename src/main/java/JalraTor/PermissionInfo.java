package JalraTor;

/**
 * A permission on a Drive item: its id, grantee, role and the operation pending on it. Clone is
 * shallow, so a copy shares the TextBuffer objects with the original.
 */
public class PermissionInfo implements Cloneable
{
  private boolean allowFileDiscovery;
  private TextBuffer id = new TextBuffer();
  private TextBuffer emailAddress = new TextBuffer();
  private TextBuffer domain = new TextBuffer();
  private int role;
  private int granteeType;
  private int operation;

  public PermissionInfo()
  {
    super();
    // Starts from the same state reset() restores: no file discovery, zero numbers and cleared texts.
    reset();
  }

  public void reset()
  {
    this.allowFileDiscovery = false;
    this.role = 0;
    this.granteeType = 0;
    this.operation = 0;
    this.id.clear();
    this.emailAddress.clear();
    this.domain.clear();
  }

  public boolean isAllowFileDiscovery()
  {
    return this.allowFileDiscovery;
  }

  public void setAllowFileDiscovery(boolean value)
  {
    this.allowFileDiscovery = value;
  }

  public String getId()
  {
    return this.id.getValue();
  }

  public void setId(String value)
  {
    this.id.setValue(value);
  }

  public String getEmailAddress()
  {
    return this.emailAddress.getValue();
  }

  public void setEmailAddress(String value)
  {
    this.emailAddress.setValue(value);
  }

  public String getDomain()
  {
    return this.domain.getValue();
  }

  public void setDomain(String value)
  {
    this.domain.setValue(value);
  }

  public int getRole()
  {
    return this.role;
  }

  public void setRole(int value)
  {
    this.role = value;
  }

  public int getGranteeType()
  {
    return this.granteeType;
  }

  public void setGranteeType(int value)
  {
    this.granteeType = value;
  }

  public int getOperation()
  {
    return this.operation;
  }

  public void setOperation(int value)
  {
    this.operation = value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
