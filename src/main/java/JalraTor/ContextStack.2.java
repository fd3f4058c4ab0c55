package JalraTor;

import java.util.Vector;

/**
 * A stack of named sections, where top is the index of the last frame. isEmpty, size, peek and pop
 * all depend on top staying equal to frames.size() - 1.
 */
public class ContextStack {
   private Vector<SectionStack> frames;
   private int top = -1;
   private boolean enabled;

   public ContextStack() {
      this.enabled = true;
      this.frames = new Vector<>();
      this.top = -1;
   }

   public void setEnabled(boolean b) {
      this.enabled = b;
   }

   public boolean isEmpty() {
      return this.top < 0;
   }

   public int size() {
      return this.top + 1;
   }

   public void push(String sectionName) {
      // Each new frame takes the current enabled flag. Changing the flag later does not affect
      // frames that already exist.
      this.frames.add(new SectionStack(sectionName, this.enabled));
      ++this.top;
   }

   /**
    * Calling pop on an empty stack fails because get(-1) is out of range, so callers must check
    * isEmpty first.
    */
   public void pop() throws SqlException {
      this.frames.get(this.top).clear();
      this.frames.remove(this.top);
      --this.top;
   }

   public boolean isTopOpen() {
      if (this.top < 0) {
         return false;
      } else {
         SectionStack t = this.frames.get(this.top);
         return t.isAtStart();
      }
   }

   public boolean containsName(String sectionName) {
      for(int i = 0; i <= this.top; ++i) {
         SectionStack s = this.frames.get(i);
         if (s.getName().equals(sectionName)) {
            return true;
         }
      }

      return false;
   }

   /**
    * peekName and peekString also require a frame to be present.
    */
   public String peekName() {
      return this.frames.get(this.top).getName();
   }

   public String peekString() {
      SectionStack t = this.frames.get(this.top);
      return t.toString();
   }

   /**
    * index counts from the bottom of the stack, so 0 is the oldest frame.
    */
   public void setAt(String value, int index) throws SqlException {
      this.frames.get(index).push(value);
   }

   public void applyToAll(String value) throws SqlException {
      for(int i = 0; i <= this.top; ++i) {
         this.frames.get(i).push(value);
      }

   }

   public void finishAll() throws SqlException {
      for(int i = 0; i <= this.top; ++i) {
         this.frames.get(i).pop();
      }

   }

   public void setAllAttr(String name, String value) throws SqlException {
      for(int i = 0; i <= this.top; ++i) {
         this.frames.get(i).addAttribute(name, value);
      }

   }

   public void setAttr(String name, String value, int index) throws SqlException {
      this.frames.get(index).addAttribute(name, value);
   }

   public void applyAllNamed(String value) throws SqlException {
      for(int i = 0; i <= this.top; ++i) {
         this.frames.get(i).setValue(value);
      }

   }

   /**
    * This rewinds every frame and then drops them all, whereas releaseAll clears frames but keeps
    * them on the stack.
    */
   public void clear() throws SqlException {
      for (SectionStack f : this.frames) {
         f.rewind();
      }

      this.frames.clear();
      this.top = -1;
   }

   public void releaseAll() throws SqlException {
      for (SectionStack f : this.frames) {
         f.clear();
      }

   }
}
