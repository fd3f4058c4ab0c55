package JalraTor;

public abstract class AbstractKeyParameters
{
    protected KeySize[] keySchedule;
    protected int keySize;

    /**
     * Rejects a size that keySchedule does not allow, in which case keySize keeps its previous
     * value.
     */
    public void setKeySize(int size) throws CryptoException
    {
        if (!CryptoUtil.isValidKeySize(keySchedule, size)) {
            CryptoUtil.throwKeySizeError(keySchedule);
        }
        keySize = size;
    }
}
