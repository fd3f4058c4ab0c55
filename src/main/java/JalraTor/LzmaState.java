/*
 * Tracks a state number from 0 to 11 that the update methods move after each literal, match or
 * repeat; states below 7 count as literal.
 */
package JalraTor;

final class LzmaState
{
  private int state;
  
  void reset()
  {
    this.state = 0;
  }
  
  int getState()
  {
    return this.state;
  }
  
  void copyFrom(LzmaState s)
  {
    this.state = s.state;
  }
  
  void updateLiteral()
  {
    if (this.state <= 3) {
      this.state = 0;
    } else if (this.state <= 9) {
      this.state -= 3;
    } else {
      // States 10 and 11 drop by six, to 4 or 5.
      this.state -= 6;
    }
  }
  
  void updateMatch()
  {
    this.state = (this.state < 7 ? 7 : 10);
  }
  
  void updateLongRep()
  {
    this.state = (this.state < 7 ? 8 : 11);
  }
  
  void updateShortRep()
  {
    this.state = (this.state < 7 ? 9 : 11);
  }
  
  boolean isLiteral()
  {
    return this.state < 7;
  }
}
