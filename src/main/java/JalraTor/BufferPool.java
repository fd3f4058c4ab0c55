/*
 * Pools byte buffers in three fixed size classes and keeps a list of larger buffers, all behind
 * one lock. acquire picks the first class whose size covers the request and either pops a pooled
 * buffer or creates a new one, adding its capacity to totalAllocated. Above the large size, it
 * reuses the first oversized buffer big enough, or else creates one rounded up to a power of two.
 * release routes a buffer back by its exact capacity, and clear empties every pool and resets the
 * counter.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.List;

public class BufferPool
{
  /**
   * One lock serializes all three stacks, the oversized list and the counter.
   */
  private final Object lock = new Object();
  private final int smallSize;
  private final int mediumSize;
  private final int largeSize;
  private ObjectStack<PooledBuffer> smallPool;
  private ObjectStack<PooledBuffer> mediumPool;
  private ObjectStack<PooledBuffer> largePool;
  private List<PooledBuffer> oversized;
  /**
   * Grows only when a new buffer is created; reuse adds nothing, release and trimming subtract
   * nothing, and only clear sets it back to zero.
   */
  private long totalAllocated;

  public long getTotalAllocated()
  {
    synchronized (this.lock)
    {
      return this.totalAllocated;
    }
  }

  public BufferPool(int smallSize, int mediumSize, int largeSize)
  {
    this.smallPool = new ObjectStack<>();
    this.mediumPool = new ObjectStack<>();
    this.largePool = new ObjectStack<>();
    this.oversized = new ArrayList<>();
    this.totalAllocated = 0L;
    this.smallSize = smallSize;
    this.mediumSize = mediumSize;
    this.largeSize = largeSize;
  }

  public PooledBuffer acquire(int size)
  {
    // The tests run in order, so with sizes 256, 4096 and 65536 a request for 300 gets a 4096-byte
    // buffer.
    if (size <= this.smallSize)
    {
      return takeSmall();
    }
    if (size <= this.mediumSize)
    {
      return takeMedium();
    }
    if (size <= this.largeSize)
    {
      return takeLarge();
    }
    return takeOversized(size);
  }

  public void release(PooledBuffer buff)
  {
    if (buff == null)
    {
      return;
    }

    // Buffers go back by exact capacity; one above mediumSize that matches no class joins the
    // oversized list, and any other capacity is simply not kept.
    if (buff.getCapacity() == this.smallSize)
    {
      returnSmall(buff);
    }
    else if (buff.getCapacity() == this.mediumSize)
    {
      returnMedium(buff);
    }
    else if (buff.getCapacity() == this.largeSize)
    {
      returnLarge(buff);
    }
    else if (buff.getCapacity() > this.mediumSize)
    {
      returnOversized(buff);
    }
  }

  public void clear()
  {
    synchronized (this.lock)
    {
      this.totalAllocated = 0L;
      this.smallPool.clear();
      this.mediumPool.clear();
      this.largePool.clear();
      this.oversized.clear();
    }
  }

  public void reset()
  {
    clear();
  }

  public void trimSmall(int max)
  {
    trimPool(this.smallPool, max);
  }

  public void trimMedium(int max)
  {
    trimPool(this.mediumPool, max);
  }

  public void trimLarge(int max)
  {
    trimPool(this.largePool, max);
  }

  public void clearOversized()
  {
    synchronized (this.lock)
    {
      this.oversized.clear();
    }
  }

  private void trimPool(ObjectStack<PooledBuffer> pool, int max)
  {
    synchronized (this.lock)
    {
      // Trims only when the stack holds more than max; a smaller stack is left alone.
      if (pool.size() > max)
      {
        pool.trimTo(max);
      }
    }
  }

  private PooledBuffer takeSmall()
  {
    synchronized (this.lock)
    {
      if (this.smallPool.size() > 0)
      {
        return this.smallPool.pop();
      }
      this.totalAllocated += this.smallSize;
      return new PooledBuffer(this.smallSize, this);
    }
  }

  private void returnSmall(PooledBuffer buff)
  {
    synchronized (this.lock)
    {
      this.smallPool.push(buff);
    }
  }

  private PooledBuffer takeMedium()
  {
    synchronized (this.lock)
    {
      if (this.mediumPool.size() > 0)
      {
        return this.mediumPool.pop();
      }
      this.totalAllocated += this.mediumSize;
      return new PooledBuffer(this.mediumSize, this);
    }
  }

  private void returnMedium(PooledBuffer buff)
  {
    synchronized (this.lock)
    {
      this.mediumPool.push(buff);
    }
  }

  private PooledBuffer takeLarge()
  {
    synchronized (this.lock)
    {
      if (this.largePool.size() > 0)
      {
        return this.largePool.pop();
      }
      this.totalAllocated += this.largeSize;
      return new PooledBuffer(this.largeSize, this);
    }
  }

  private void returnLarge(PooledBuffer buff)
  {
    synchronized (this.lock)
    {
      this.largePool.push(buff);
    }
  }

  private PooledBuffer takeOversized(int size)
  {
    synchronized (this.lock)
    {
      for (int i = 0; i < this.oversized.size(); ++i)
      {
        PooledBuffer item = this.oversized.get(i);
        // First fit: the first oversized buffer with enough capacity is handed out, even if it is
        // much larger than asked.
        if (size <= item.getCapacity())
        {
          this.oversized.remove(i);
          return item;
        }
      }
      // A request for 70000 bytes becomes a 131072-byte buffer, and that rounded size is what
      // totalAllocated adds.
      size = roundUpPowerOfTwo(size);
      this.totalAllocated += size;
      return new PooledBuffer(size, this);
    }
  }

  private void returnOversized(PooledBuffer buff)
  {
    synchronized (this.lock)
    {
      this.oversized.add(buff);
    }
  }

  private int roundUpPowerOfTwo(int v)
  {
    // Decrementing first keeps exact powers of two unchanged (64 → 63 → 64); the OR-shifts copy
    // the top set bit into every lower bit before the increment.
    --v;
    v |= (v >> 1);
    v |= (v >> 2);
    v |= (v >> 4);
    v |= (v >> 8);
    v |= (v >> 16);
    ++v;
    return v;
  }
}
