package JalraTor;

/**
 * Packs several byte arrays into one buffer and unpacks them again.
 */
public abstract class PacketCodec
	extends AbstractKeyParameters
{    
    /**
     * pack and unpack must be inverses: unpack(pack(parts)) should return the same parts in the
     * same order.
     */
    public abstract byte[] pack(byte[][] buffer) throws CryptoException;
    public abstract byte[][] unpack(byte[] buffer) throws CryptoException;
    public abstract ElGamalPublicKeyData getBuffer(boolean encoded) throws CryptoException;
    public abstract void setBuffer(ElGamalPublicKeyData dhParams) throws CryptoException;
}
