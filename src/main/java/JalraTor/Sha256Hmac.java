package JalraTor;

public class Sha256Hmac extends HmacBase
{

    public Sha256Hmac() throws CryptoException
    {
        this(null);
    }

    public Sha256Hmac(byte[] b) throws CryptoException
    {
        super("SHA256", b);
    }
}
