package JalraTor;

/**
 * A modulus of the form 2^(32 * (wordLength - 1) + fixedBitLength) - c, c given by its first
 * fixedWordCount 32-bit words, least significant first; the Ed448 group order is one.
 */
class Parameters
  {
  public int wordLength;
  public int fixedBitLength;
  public int fixedWordCount;
  public int[] fixedWords;

  Parameters(int wordLength, int fixedBitLength, int fixedWordCount, int[] fixedWords)
    {
    this.wordLength=wordLength;
    this.fixedBitLength=fixedBitLength;
    this.fixedWordCount=fixedWordCount;
    this.fixedWords=fixedWords;
    }
  }
