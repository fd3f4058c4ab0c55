/*
 * Wraps a fixed-size byte array with a write position. release resets the position and hands the
 * buffer back to its pool, if it has one.
 */
package JalraTor;

/**
 * Encapsulates a buffer and returns it back to the pool when it's no longer required. 
 */
public class PooledBuffer {
  private byte[] bytes;
  private int position;
  private BufferPool pool;

  public PooledBuffer(int size, BufferPool pool) {

    this.bytes = new byte[size];
    this.position = 0;
    this.pool = pool;
  }
  
  public byte[] getBytes(){
    return bytes;
  }

  public int getPosition() {
    return position;
  }

  public int getCapacity() {
    return bytes.length;
  }

  public void setPosition(int pos){
    position = pos;
  }

  public void release(){
    position = 0;
    if(pool != null){
      pool.release(this);
    }
  }
                                                     
  public void write(byte[] b, int offset, int length) throws Exception{
    // Writes never grow the array: with capacity 8 and position 6, a 3-byte write throws.
    if(getPosition()+length > getCapacity()){
      throw new Exception("Buffer size is not enough.");
    }
    
    System.arraycopy(b, offset, bytes, position, length);
    position+=length;
  }

  /**
   * The copy has no pool, so releasing it only resets its position; a newBufferSize above this
   * buffer's capacity makes arraycopy throw.
   */
  public PooledBuffer copyOf(int newBufferSize){
    PooledBuffer buf = new PooledBuffer(newBufferSize, null);
    System.arraycopy(this.bytes, 0, buf.getBytes(), 0, newBufferSize);
    buf.setPosition(newBufferSize);
    return buf;
  }
}
