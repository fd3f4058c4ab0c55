/*
 * Turns a table of code lengths into run-length symbols: literal lengths 0–15, 16 to repeat the
 * previous length, and 17 and 18 for short and long runs of zeros, with each repeat symbol
 * carrying extra bits. handleSingleSymbol must run first, since it allocates the arrays and sets
 * count. countFrequencies then tallies the symbols into another table, and writeTo emits them
 * through that table's codes.
 */
package JalraTor;

class RunLengthEncoder extends HuffmanTable
{
  byte[] codes2;
  int[] extraValues;
  int[] extraBitCounts;
  int count = 0;

  public RunLengthEncoder(int elementCount, int maxBits)
  {
    super(elementCount, maxBits);
    this.count = 0;
  }

  private int countRun(int startValue, int startIndex, int maxCount) {

    int len = 0;
    // Counts how many entries from startIndex equal startValue, capped at maxCount.
    for (int i = startIndex; (i < this.codeLengths.length) && (len < maxCount); ) { if (this.codeLengths[(i++)] != startValue) break;
      len++; }
    return len;
  }

  public void handleSingleSymbol()
  {
    this.codes2 = new byte[this.codeLengths.length];
    this.extraValues = new int[this.codeLengths.length];
    this.extraBitCounts = new int[this.codeLengths.length];

    for (int i = 0; i < this.codeLengths.length; )
    {
      if (this.codeLengths[i] == 0)
      {
        // A run is capped at 138 zeros. A run that reaches the end is dropped, except that an
        // all-zero table still emits one 0.
        int len = 1 + countRun(0, i + 1, 137);

        if (i + len == this.codeLengths.length) {
          if (this.count == 0)
          {
            this.codes2[(this.count++)] = 0;
          }
          return; }

        // A run of 11–138 becomes symbol 18 with 7 extra bits holding len−11. A run of 3–10
        // becomes 17 with 3 bits holding len−3. A pair emits one 0 here, and the next pass handles
        // the second.
        if (len >= 11)
        {
          this.extraBitCounts[this.count] = 7;
          this.extraValues[this.count] = (len - 11);
          this.codes2[(this.count++)] = 18;
          i += len;
        }
        else if (len >= 3)
        {
          this.extraBitCounts[this.count] = 3;
          this.extraValues[this.count] = (len - 3);
          this.codes2[(this.count++)] = 17;
          i += len;
        }
        else
        {
          this.codes2[(this.count++)] = 0;
          i++;
        }
      }
      else {
        int len = 1 + countRun(this.codeLengths[i], i + 1, 6);
        this.codes2[(this.count++)] = this.codeLengths[i];
        i++;

        // For lengths [5,5,5,5,5], len is 5: the 5 is emitted, then 16 with extra value 1,
        // covering the four repeats. i ends 5 further on.
        if (len >= 4)
        {
          byte tmp1 = (byte)(len - 4);
          this.extraValues[this.count] = tmp1;
          this.extraBitCounts[this.count] = 2;
          this.codes2[(this.count++)] = 16;
          i += len - 1;
        }
      }
    }
  }

  public void writeTo(BitBuffer2 out1, HuffmanTable encoder) {
    encoder.setBitOutput(out1);

    for (int i = 0; i < this.count; i++)
    {
      encoder.writeSymbol(this.codes2[i]);

      // Only the repeat symbols 16–18 carry extra bits.
      if (this.codes2[i] > 15)
      {
        out1.writeBits(this.extraValues[i], this.extraBitCounts[i]);
      }
    }
  }

  public void countFrequencies(HuffmanTable encoder) {
    for (int i = 0; i < this.count; i++)
      encoder.frequencies[this.codes2[i]] += 1;
  }
}
