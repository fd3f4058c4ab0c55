package JalraTor;

/**
 * Plain settings holder; clone is shallow, so a copy shares the TextBuffer objects with the
 * original.
 */
public class PermissionInfo implements Cloneable
{
  private boolean enabled;
  private TextBuffer label = new TextBuffer();
  private TextBuffer caption = new TextBuffer();
  private TextBuffer hint = new TextBuffer();
  private int priority;
  private int weight;
  private int rank;

  public PermissionInfo()
  {
    super();
    // Starts from the same state reset() restores: disabled, zero numbers and cleared texts.
    reset();
  }

  public void reset()
  {
    this.enabled = false;
    this.priority = 0;
    this.weight = 0;
    this.rank = 0;
    this.label.clear();
    this.caption.clear();
    this.hint.clear();
  }

  public boolean isEnabled()
  {
    return this.enabled;
  }

  public void setEnabled(boolean value)
  {
    this.enabled = value;
  }

  public String getLabel()
  {
    return this.label.getValue();
  }

  public void setLabel(String value)
  {
    this.label.setValue(value);
  }

  public String getCaption()
  {
    return this.caption.getValue();
  }

  public void setCaption(String value)
  {
    this.caption.setValue(value);
  }

  public String getHint()
  {
    return this.hint.getValue();
  }

  public void setHint(String value)
  {
    this.hint.setValue(value);
  }

  public int getPriority()
  {
    return this.priority;
  }

  public void setPriority(int value)
  {
    this.priority = value;
  }

  public int getWeight()
  {
    return this.weight;
  }

  public void setWeight(int value)
  {
    this.weight = value;
  }

  public int getRank()
  {
    return this.rank;
  }

  public void setRank(int value)
  {
    this.rank = value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
