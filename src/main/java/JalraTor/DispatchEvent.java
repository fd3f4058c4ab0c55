/*
 * An AWT active event whose dispatch does nothing; its source is a fresh Object and its id is 0.
 */
package JalraTor;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

class DispatchEvent
  extends AWTEvent
  implements ActiveEvent
{
  DispatchEvent()
  {
    super(new Object(), 0);
  }
  
  @Override
  public void dispatch() {}
}
