/*
 * Sets the inherited expected tag to 22 for this element type.
 */
package JalraTor;

class DerIa5String
  extends BerElement
{
  public DerIa5String()
  {
    this.expectedTag = 22;
  }
}
