package JalraTor;

/**
 * AES set up by the component numbering of modes (0 CBC, 1 ECB, 2 OFB, 3 CFB, 4 CTS) and paddings
 * (0 PKCS7, 1 zeros, 2 none, 3 ANSI X9.23, 4 ISO 10126), as BlockCipher2 numbers them.
 */
class CipherSetup extends BlockCipher5
{
	private static final int[] PADDINGS = { 2, 3, 1, 4, 5 };

	public void setCipherMode(int mode) throws CryptoException
	{
		if (mode < 0 || mode > 4)
			throw new CryptoException("Specified cipher mode is not valid for this algorithm.");
		setMode(mode + 1);
	}

	public void setPaddingMode(int padding) throws CryptoException
	{
		if (padding < 0 || padding >= PADDINGS.length)
			throw new CryptoException("Specified padding mode is not valid for this algorithm.");
		setPadding(PADDINGS[padding]);
	}
}
