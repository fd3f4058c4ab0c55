/*
 * An AWT event queue that pops itself before any queue is pushed over it and clears the shared
 * EventQueueState.current on each pop. On the dispatch thread it drops EventQueueState.pending
 * before each fetch when depth is above one.
 */
package JalraTor;

import java.awt.AWTEvent;
import java.awt.EventQueue;

class AwtEventQueueGuard extends EventQueue
{

public AwtEventQueueGuard()
  {
  super();
  }
  
protected void dispatchEvent(AWTEvent event)
  {
  super.dispatchEvent(event);
  }
  
  
public void push(EventQueue queue)
  {
  pop();
  super.push(queue);
  }


protected void pop()
  {
  super.pop();
  EventQueueState.current=null;
  }

  
public AWTEvent getNextEvent() throws InterruptedException
  {
  if (EventQueueState.pending!=null)
    if (EventQueueState.depth > 1)
      if (EventQueue.isDispatchThread())
        EventQueueState.pending=null;

  return super.getNextEvent();
  }
  
  
}
