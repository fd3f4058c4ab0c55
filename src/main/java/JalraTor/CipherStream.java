/*
 * Sets up a block cipher mode for stream use: the constructor passes the IV and sizes to the base
 * class, expands the key into round keys, and marks the key ready; encryptBlock ciphers the base
 * class's block with those keys.
 */
package JalraTor;

class CipherStream
extends BlockCipherMode2{
  
  CipherStream(byte[] keyBytes, byte[] ivBytes,
                      int keyBitLen, int blockBitLen,
                      int keyBufferSize){
    super(ivBytes, 16, 16, keyBitLen, blockBitLen, keyBufferSize);
    
    // key expansion for encryption
    byte[] limitedKey = keyBytes;
    // The round count returned by expandKey replaces the field's default of 10.
    rounds = BlockCipher5.expandKey(limitedKey, 0, limitedKey.length, 
                               roundKeys, new int[64]);
    
      keyInitialized = true;
      
    streamMode = true;
  }
  
  @Override
  protected void encryptBlock() throws Exception{
    BlockCipher5.encryptBlock(block, roundKeys, rounds);
  }
  
  private int[] roundKeys = new int[64];
  private int rounds = 10;
}
