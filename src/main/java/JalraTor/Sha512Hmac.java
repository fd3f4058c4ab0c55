package JalraTor;

/**
 * HMAC over SHA512, passing that algorithm name and an optional key to HmacBase.
 */
public class Sha512Hmac extends HmacBase
{
    public Sha512Hmac()
        throws CryptoException
    {
        this(null);
    }

    public Sha512Hmac(byte[] hmacKey)
        throws CryptoException
    {
        super("SHA512", hmacKey);
    }
}
