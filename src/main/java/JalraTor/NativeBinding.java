/*
 * Base for a value bound through native memory. It holds a SQL type and mode, a main and an
 * auxiliary Pointer, optional streams with a length, and null, in-use and flag markers. getAs and
 * setValue convert between Java objects and the main pointer through SqlValueConverter. free
 * releases both pointers once, and finalize calls it when the object is collected.
 */
package JalraTor;

import cdata.jdbc.jdbcodbc.Pointer;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public abstract class NativeBinding {

  /**
   * Marks an unknown length; length keeps this value until setInput supplies one.
   */
  public static final long INVALID_ID = -1777;
  protected short type;
  protected short mode;
  protected Pointer pointer;
  protected Pointer auxPointer;
  protected boolean flagged;
  protected InputStream input;
  protected OutputStream output;
  protected long length = INVALID_ID;
  protected boolean freed;
  protected boolean inUse;
  protected boolean wasNull;

  public NativeBinding(short type, short mode, Pointer pointer, Pointer auxPointer) {
    this.type = type;
    this.mode = mode;
    this.pointer = pointer;
    this.auxPointer = auxPointer;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      free();
    } finally {
      super.finalize();
    }
  }

  /**
   * The freed guard makes repeated calls, including the one from finalize, free each pointer at
   * most once; the pointers are then nulled, so the getters return null.
   */
  public void free() {
    if(freed) return;
    if(pointer != null) {
      pointer.free();
      pointer = null;
    }
    if(auxPointer != null) {
      auxPointer.free();
      auxPointer = null;
    }
    freed = true;
  }

  /**
   * Reads through the current main pointer, which is null after free.
   */
  public <T> T getAs(Class<T> c, Charset encoding) {
    return SqlValueConverter.getAs(pointer, c, encoding);
  }

  public void setValue(Object o, Charset encoding) {
    SqlValueConverter.setAsObject(pointer, o, encoding);
  }

  public short getType() {
    return type;
  }

  public short getMode() {
    return mode;
  }

  public void setMode(short mode) {
    this.mode = mode;
  }

  public boolean isInUse() {
    return inUse;
  }

  public void setInUse(boolean inUse) {
    this.inUse = inUse;
  }

  public Pointer getPointer() {
    return pointer;
  }

  /**
   * The old pointer is not freed here; releasing it is left to the caller.
   */
  public void setPointer(Pointer pointer) {
    this.pointer = pointer;
  }

  public Pointer getAuxPointer() {
    return auxPointer;
  }

  public void setAuxPointer(Pointer auxPointer) {
    this.auxPointer = auxPointer;
  }

  public boolean isFlagged() {
    return flagged;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  public InputStream getInput() {
    return input;
  }

  public OutputStream getOutput() {
    return output;
  }

  public void setOutput(OutputStream output) {
    this.output = output;
  }

  /**
   * The stream and its length are set together, so getLength describes the stream just given.
   */
  public void setInput(InputStream input, long length) {
    this.input = input;
    this.length = length;
  }

  public long getLength() {
    return length;
  }

  public boolean isWasNull() {
    return wasNull;
  }

  public void setWasNull(boolean wasNull) {
    this.wasNull = wasNull;
  }

}
