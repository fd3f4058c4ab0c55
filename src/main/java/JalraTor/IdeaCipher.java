package JalraTor;

/**
 * IDEA block cipher working on 8-byte blocks with 52 16-bit subkeys: 8 rounds of 6 and a final
 * transform of 4.
 */
public class IdeaCipher extends IdeaCipherFactory
{

    // Read a big-endian 16-bit integer
    private static short readWord(byte[] data, int start)
    {
        return (short) (((data[start] << 8) & 0xff00) | (data[start + 1] & 0x00ff));
    }

    // Write a big-endian 16-bit integer
    private static void writeWord(short value, byte[] data, int start)
    {
        data[start] = (byte) (value >>> 8);
        data[start + 1] = (byte) value;
    }

    // Expand key for encryption
    static void expandKey(byte[] key, short[] z)
    {
        // The first key.length/2 subkeys come straight from the key; a 16-byte key gives 8 words
        // and the rest are rotated copies.
        for (int i = 0; i < z.length; ++i)
        {
            if (i < (key.length / 2))
            {
                z[i] = readWord(key, i * 2);
            }
            else
            {
                // Each later subkey is the previous 8-word group rotated left by 25 bits, built
                // from bits of two earlier words.
                int j = ((i + 1) % 8 != 0) ? i - 7 : i - 15;
                int k = ((i + 2) % 8 < 2) ? i - 14 : i - 6;
                z[i] = (short) ((((z[j] & 0xffff) << 9) | ((z[k] & 0xffff) >>> 7)) & 0xffff);
            }
        }
    }

    // Invert key for decryption
    static void invertKey(byte[] key, short[] y)
    {
        // Expand the key for encryption
        short[] z = new short[52];
        expandKey(key, z);
        
        // The subkeys of the output transform come first
        int i = 0;
        y[48] = mulInverse(z[i++]);
        y[49] = (short) ((-z[i++]) & 0xffff);
        y[50] = (short) ((-z[i++]) & 0xffff);
        y[51] = mulInverse(z[i++]);
        
        // The loop runs for j = 42, 36, ..., 0, filling rounds back to front; the same cipherBlock
        // then decrypts with y.
        for (int j = 42; j >= 0; j -= 6)
        {
            y[j + 4] = z[i++];
            y[j + 5] = z[i++];
            y[j] = mulInverse(z[i++]);
            if (j > 0)
            {
                // Swap y[j+1] and y[j+2] here on purpose
                y[j + 2] = (short) ((-z[i++]) & 0xffff);
                y[j + 1] = (short) ((-z[i++]) & 0xffff);
            }
            else
            {
                // No swap for y[1] and y[2] in the last step
                y[1] = (short) ((-z[i++]) & 0xffff);
                y[2] = (short) ((-z[i++]) & 0xffff);
            }
            y[j + 3] = mulInverse(z[i++]);
        }
    }

    // Cipher a single 64-bit block
    static void cipherBlock(byte[] data, short[] z)
    {
        // Load plaintext block into local variables
        short x1 = readWord(data, 0);
        short x2 = readWord(data, 2);
        short x3 = readWord(data, 4);
        short x4 = readWord(data, 6);
        
        // Run encryption tour
        int i = 0;
        for (int k = 8; k > 0; k--)
        {
            final short y1 = mulModulo(x1, z[i++]);
            final short y2 = (short) (x2 + z[i++] & 0xffff);
            final short y3 = (short) (x3 + z[i++] & 0xffff);
            final short y4 = mulModulo(x4, z[i++]);
            final short t1 = mulModulo((short) (y1 ^ y3), z[i++]);
            final short t2 = mulModulo((short) (t1 + (y2 ^ y4) & 0xffff), z[i++]);
            final short t3 = (short) (t2 + t1 & 0xffff);
            x1 = (short) (y1 ^ t2);
            x4 = (short) (y4 ^ t3);
            final short t4 = (short) (t3 ^ y2);
            x2 = (short) (y3 ^ t2);
            x3 = t4;
        }
        
        // Run output transform and save ciphertext block over plaintext block
        writeWord(mulModulo(x1, z[i++]), data, 0);
        writeWord((short) (x3 + z[i++] & 0xffff), data, 2);
        writeWord((short) (x2 + z[i++] & 0xffff), data, 4);
        writeWord(mulModulo(x4, z[i]), data, 6);
    }

    // Computes a * b modulo 65537, where 0 <=> 65536
    private static short mulModulo(short a, short b)
    {
        // Works on a-1 and b-1, so that the product of the original values is (a-1)(b-1) + (a-1) + (b-1) + 1
        final short am = (short) ((a & 0xffff) - 1 & 0xffff);
        final short bm = (short) ((b & 0xffff) - 1 & 0xffff);
        final int product = (am & 0xffff) * (bm & 0xffff) + (am & 0xffff) + (bm & 0xffff) + 1;
        final short lo = (short) (product & 0xffff);
        final short hi = (short) (product >>> 16 & 0xffff);
        // Reduces hi*65536+lo mod 65537 as lo-hi, plus 1 when lo<=hi; for example 2*3: product 6,
        // lo 6, hi 0, result 6.
        return (short) ((lo & 0xffff) - (hi & 0xffff) + ((lo & 0xffff) <= (hi & 0xffff) ? 1 : 0) & 0xffff);
    }

    // Computes a * x = 1 modulo 65537, where 0 <=> 65536, using the
    // extended Euclid algorithm.
    private static short mulInverse(short x)
    {
        int hi = 65537;
        int lo = x & 0xffff;
        int prev = 0;
        int coeff = 1;
        
        // 0 (standing for 65536) and 1 are their own inverses, so they are returned unchanged.
        if (lo <= 1)
        {
            return x;
        }
        
        while (true)
        {
            int rem = hi % lo;
            int q = hi / lo;
            if (rem == 0)
            {
                if (coeff < 0)
                {
                    // Bring a negative Bezout coefficient into 0..65536; for example the inverse
                    // of 3 is 21846, since 3*21846 = 65538 = 65537+1.
                    coeff += 65537;
                }
                return (short) (coeff & 0xffff);
            }
            hi = lo;
            lo = rem;
            int t = coeff;
            coeff = prev - q * coeff;
            prev = t;
        }
    }
}
