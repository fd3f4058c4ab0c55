package JalraTor;

public class Sha256Digest extends HmacBase
{

    public Sha256Digest() throws CryptoException
    {
        this(null);
    }

    public Sha256Digest(byte[] b) throws CryptoException
    {
        super("SHA256", b);
    }
}
