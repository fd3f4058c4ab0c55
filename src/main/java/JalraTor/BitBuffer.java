/*
 * Reads little-endian bit fields from a byte array. Bytes go into an int store low end first, two
 * at a time, and bits are peeked, skipped or read from the low end of that store. setBuffer
 * supplies new input, carries unread bytes forward and moves an odd leading byte into the store.
 * readBytes drains whole bytes from the store before copying straight from the array.
 */
package JalraTor;

public class BitBuffer
{
private byte[] buffer;
private int position=0;
private int limit=0;
private int bitStore=0;
private int bitCount=0;

/**
 * Returns the low bits of the store after at most one refill, of two bytes or of the last single
 * byte, or -1 when the input can't supply enough. Example: with 3 bits stored and 10 asked, two
 * bytes are loaded, giving 19 stored bits.
 */
public int peekBits(int bits)
  {
  if (bitCount<bits)
    {
    if (position==limit)
      return -1; 
    else if (position==limit-1)
      {
      if (bitCount+8<bits)
        return -1;
      else
        {
        bitStore|=(buffer[position++]&0xff)<<bitCount;
        bitCount+=8;
        }
      }
    else
      {
      bitStore|=((buffer[position++]&0xff)|(buffer[position++]&0xff)<<8)<<bitCount;
      bitCount+=16;
      }
    }
  return bitStore&((1<<bits)-1);
  }


  
public void skipBits(int bits)
  {
  bitStore>>=bits;
  bitCount-=bits;
  }


public int readBitsStrict(int bits) throws ProtocolException
  {
  int bitData=peekBits(bits);
  if (bitData!=-1)
    skipBits(bits);
  return bitData;
  }


public int readBits(int bits)
  {
  int bitData=peekBits(bits);
  if (bitData!=-1)
    skipBits(bits);
  return bitData;
  }


public int bitsAvailable()
  {
  return bitCount;
  }


public int bytesRemaining()
  {
  // Counts unread array bytes plus the whole bytes still held in the store.
  return (limit-position)+(bitCount>>3);
  }

 
public void alignToByte()
  {
  bitStore>>=(bitCount&7);
  // After the shift drops the partial byte, clearing the low three bits rounds the count down to a
  // multiple of eight.
  bitCount&=0xFFF8;
  }

  
public boolean isEmpty()
  {
  return position==limit;
  }
  
  
public int readBytes(byte[] b,int off,int len)
  {     
  int r=len;
  int count=0;
  while(bitCount>0&&r>0)
    {
    b[off++]=(byte)bitStore;
    bitStore>>=8;
    bitCount-=8;
    r--;
    count++;
    }
  
  if (r==0)
    return len;

  int available=limit-position;
  if (r>available)
    r=available;
  
  System.arraycopy(buffer,position,b,off,r);
  position+=r;
  if (((position-limit)&1)!=0)
    {
    bitStore=buffer[position++]&0xff;
    bitCount=8;
    }
  return count+r;
  }

 
public void setBuffer(byte[] buf,int off,int len) throws ProtocolException
  {
  // Keep the unread rest of the old input in front of the new input
  if (position<limit)
    {
    byte[] merged=new byte[len+limit-position];
    System.arraycopy(buffer,position,merged,0,limit-position);
    System.arraycopy(buf,off,merged,limit-position,len);
    buf=merged;
    off=0;
    len=buf.length;
    }
  
  int r=off+len;
  if (off<0||r>buf.length||off>r)
    throw new ProtocolException(199,"Argument out of range");
  
  // An odd-length input puts its first byte into the store, so the array part that peekBits reads
  // is consumed in pairs.
  if ((len&1)!=0)
    {
    bitStore|=(buf[off++]&0xff)<<bitCount;
    bitCount+=8;
    }
    
  buffer=buf;
  position=off;
  limit=r;
  }

  
}
