package JalraTor;

/**
 * The symmetric ciphers that the FIPS provider (BCFIPS) allows: AES, AES-GCM and AES-CCM, and 3DES
 * while SettingsBase.allow3DESInFips is set.
 */
public class CipherProviderFips extends CipherProviderAlt {

	@Override
	protected BlockCipherBase createEngine(String name) throws CryptoException {
		return new FipsCryptoProvider().createSymmetric(name);
	}
}
