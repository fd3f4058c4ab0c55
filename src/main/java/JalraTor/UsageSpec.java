package JalraTor;

/**
 * One position of a usage mask: a directive ('#' or '-' not used, '@' used), a requirement, a
 * length and scale override, and the mask number that a composite takes. Unset lengths and scale
 * are -2, an unset composite mask 0.
 */
class UsageSpec
{
  private char directive;
  private char requirement;
  private int minLength = -2;
  private int maxLength = -2;
  private int scale = -2;
  private int compositeIndex = 0;

  public char getDirective()
  {
    return directive;
  }

  public void setDirective(char directive)
  {
    this.directive = directive;
  }

  public char getRequirement()
  {
    return requirement;
  }

  public void setRequirement(char requirement)
  {
    this.requirement = requirement;
  }

  public int getMinLength()
  {
    return minLength;
  }

  public int getMaxLength()
  {
    return maxLength;
  }

  public int getScale()
  {
    return scale;
  }

  public void setLength(int minLength, int maxLength, int scale)
  {
    this.minLength = minLength;
    this.maxLength = maxLength;
    this.scale = scale;
  }

  public int getCompositeIndex()
  {
    return compositeIndex;
  }

  public void setCompositeIndex(int compositeIndex)
  {
    this.compositeIndex = compositeIndex;
  }
}
