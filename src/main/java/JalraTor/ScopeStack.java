/*
 * Tracks nested scopes as a stack of FrameState entries, each holding a count and a state value
 * kept in limit. getState and setState act on the top frame or, when none is open, on a root
 * state. Only scope types 0 and 1 are pushed; any other type is ignored.
 */
package JalraTor;

import java.util.Vector;

class ScopeStack {
  
  private Vector levels = new Vector();
  private FrameState top = null;
  private int rootState = 0; // state used while no scope is open; 4 once the last scope is closed

  public void push(int scopeType) {
    if (scopeType == 0 || scopeType == 1){
      levels.add(new FrameState(scopeType));
      top = (FrameState)levels.get(levels.size()-1);
    }
  }

  public void pop() {
    if (levels.size() > 0){
      levels.removeElementAt(levels.size()-1);
      top = (levels.size() > 0) ? (FrameState)levels.get(levels.size()-1) : null;
      if (top == null) rootState = 4;
    }
  }
  
  /**
   * Needs an open scope; with none, top is null and this and getCount throw a
   * NullPointerException.
   */
  public void incrementCount(){
    top.count++;
  }
  
  public int getCount(){
    return top.count;
  }

  public int depth() {
    return levels.size();
  }

  public boolean hasScope(){
    return (top != null);
  }

  public boolean isEmpty(){
    // Once the last scope has been popped, rootState is 4, so isEmpty stays false until clear
    // resets it.
    return (top == null) && (levels.size() == 0) && rootState == 0;
  }

  public void clear(){
    levels.clear();
    top = null;
    rootState = 0;
  }

  public int getState(){
    if (top == null) return rootState;
    return top.limit;
  }

  public void setState(int state){
    if (top != null) top.limit = state; 
    else rootState = state;
  }
}
