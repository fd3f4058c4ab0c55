/*
 * Derives key material of any length from a password and salt by repeated hashing, using a
 * configurable digest that is MD5 by default. Set the algorithm, password and salt first. Each
 * deriveKeyTypeN call fills a 64-byte diversifier with the byte N and passes it to deriveKey, so
 * the three methods give different output from the same inputs. The seed is the salt followed by
 * the password, each repeated out to a multiple of 64 bytes, and the seed is changed after every
 * output block.
 */
package JalraTor;

public class KeyDeriver
{

    public KeyDeriver()
    {
        algorithm = "MD5";
        password = "";
        salt = new byte[0];
    }

    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setSalt(byte salt[])
    {
        this.salt = salt;
    }

    public byte[] deriveKeyType1(int iterations, int keySize)
        throws Exception
    {
        byte A[] = new byte[64];
        for(int i = 0; i < 64; i++)
            A[i] = 1;

        return deriveKey(iterations, A, keySize);
    }

    public byte[] deriveKeyType2(int iterations, int keySize)
        throws Exception
    {
        byte A[] = new byte[64];
        for(int i = 0; i < 64; i++)
            A[i] = 2;

        return deriveKey(iterations, A, keySize);
    }

    public byte[] deriveKeyType3(int iterations, int keySize)
        throws Exception
    {
        byte A[] = new byte[64];
        for(int i = 0; i < 64; i++)
            A[i] = 3;

        return deriveKey(iterations, A, keySize);
    }

    private byte[] deriveKey(int iterations, byte idByte[], int keySize)
        throws Exception
    {
        int hashSize = CryptoFacade.getHashLength(algorithm);
        Object saltData = null;
        byte salt64[];
        if(salt == null || salt.length == 0)
            salt64 = SettingsBase.EMPTY_BYTES;
        else
        {
            // The salt is repeated up to the next multiple of 64 bytes: an 8-byte salt fills 64
            // bytes with eight copies, and a 70-byte salt fills 128. A null or empty salt adds
            // nothing.
            salt64 = new byte[64 * (int)Math.ceil((double)salt.length / 64D)];
            for(int i = 0; i < salt64.length; i++)
                salt64[i] = salt[i % salt.length];

        }
        Object buf = null;
        byte password64[];
        byte temp[] = passwordBytes();
        if(temp == null || temp.length == 0)
            password64 = SettingsBase.EMPTY_BYTES;
        else
        {
            password64 = new byte[64 * (int)Math.ceil((double)temp.length / 64D)];
            for(int i = 0; i < password64.length; i++)
                password64[i] = temp[i % temp.length];

        }
        ByteQueue buf2 = new ByteQueue();
        buf2.append(salt64);
        buf2.append(password64);
        byte seedBuf[] = buf2.toByteArray();
        // Enough hash-sized blocks to cover keySize: with MD5 (16 bytes) and keySize 24,
        // blockCount is 2 and 32 bytes are made before trimming.
        int blockCount = (int)Math.ceil((double)keySize / hashSize);
        byte finalXor[] = SettingsBase.EMPTY_BYTES;
        CryptoFacade crypto = new CryptoFacade();
        crypto.initHash(algorithm);
        for(int j = 0; j < blockCount; j++)
        {
            crypto.resetEngine();
            crypto.updateHash(idByte, false);
            crypto.updateHash(seedBuf, true);
            byte curTemp[] = crypto.getDigest();
            // The first digest counts as one iteration, so an iterations value of 0 or 1 gives a
            // single hash.
            for(int j2 = 1; j2 < iterations; j2++)
            {
                byte finalTemp[] = crypto.doHashFinal(curTemp);
                curTemp = finalTemp;
            }

            // The hash is repeated to 64 bytes, so a 16-byte MD5 digest appears four times.
            byte finalXor2[] = new byte[64];
            for(int i2 = 0; i2 < finalXor2.length; i2++)
                finalXor2[i2] = curTemp[i2 % curTemp.length];

            // add the repeated hash plus one to every 64-byte block of the seed
            for(int i2 = 0; i2 < seedBuf.length / 64; i2++)
            {
                // Starting carry at 1 supplies the extra one. Bytes are summed from the last to
                // the first, and any carry out of the top byte is dropped. seedBuf changes in
                // place, so the next block hashes a different seed; with an empty seed this loop
                // does nothing.
                int carry = 1;
                for(int i3 = 63; i3 >= 0; i3--)
                {
                    carry += (seedBuf[i2 * 64 + i3] & 0xff) + (finalXor2[i3] & 0xff);
                    seedBuf[i2 * 64 + i3] = (byte)carry;
                    carry >>= 8;
                }

            }

            byte temp3[] = ByteUtil.copyOf(finalXor);
            finalXor = new byte[temp3.length + curTemp.length];
            System.arraycopy(temp3, 0, finalXor, 0, temp3.length);
            System.arraycopy(curTemp, 0, finalXor, temp3.length, curTemp.length);
        }

        ByteQueue buf3 = new ByteQueue();
        buf3.append(finalXor);
        // Keeps keySize bytes of the concatenated blocks, e.g. 24 of the 32 in the MD5 example.
        byte encryptionKey[] = buf3.toByteArray(0, keySize);
        return encryptionKey;
    }

    private byte[] passwordBytes()
        throws Exception
    {
        byte buf[];
        if(password.length() == 0)
            buf = SettingsBase.EMPTY_BYTES;
        else
        {
            // The buffer holds the UTF-16BE characters plus two trailing zero bytes, so "ab" gives
            // 4 bytes of text and a 6-byte result.
            buf = new byte[(password.length() + 1) * 2];
            byte temp[] = password.getBytes("UTF-16BE");
            System.arraycopy(temp, 0, buf, 0, temp.length);
        }
        return buf;
    }

    private String algorithm;

    private String password;

    private byte salt[];
}
