/*
 * A plain mutable holder of public fields with no behavior. Its arrays start null, its counters
 * and positions start at zero, enabled starts true and marker starts at -1.
 */
package JalraTor;

public class DecoderState {
   public byte[] key = null;
   public byte[] iv = null;
   public byte[] tag = null;
   public byte[] data = null;
   public int offset = 0;
   public int length = 0;
   public boolean enabled = true;
   public long position = 0L;
   public long limit = 0L;
   public long[] offsets = null;
   public long[] lengths = null;
   public byte[] buffer = null;
   public int[] indexes = null;
   public int count = 0;
   public int marker = -1;
}
