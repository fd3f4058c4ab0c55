package JalraTor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Decrypts an RSA-wrapped key with the private key of a certificate, with PKCS#1 v1.5 padding or,
 * when OAEP is on, with OAEP over the hash, MGF1 digest and parameters given. Digest names are
 * the JCA ones ("SHA-1", "SHA-256").
 */
class RsaDecryptor extends SettingsBase {
	private boolean useOaep;
	private String hashAlgorithm = "SHA-1";
	private String mgfAlgorithm = "SHA-1";
	private byte[] oaepParams = new byte[0];
	private byte[] input = new byte[0];
	private byte[] output = new byte[0];
	private Certificate2 certificate;

	public RsaDecryptor(Object listener, Object settings) {
		super(settings);
	}

	public void setUseOaep(boolean useOaep) {
		this.useOaep = useOaep;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	public void setMgfAlgorithm(String mgfAlgorithm) {
		this.mgfAlgorithm = mgfAlgorithm;
	}

	/**
	 * The OAEP parameters as the decoded bytes held one to a character.
	 */
	public void setOaepParams(String oaepParams) {
		this.oaepParams = oaepParams.getBytes(StandardCharsets.ISO_8859_1);
	}

	public void setInput(byte[] input) {
		this.input = input;
	}

	public void setCertificate(Certificate2 certificate) {
		this.certificate = certificate;
	}

	public byte[] getOutput() {
		return this.output;
	}

	public void decrypt() throws ProtocolException {
		PrivateKey key = this.certificate == null ? null : this.certificate.getPrivateKey();
		if (key == null) {
			throw new ProtocolException(611, "The certificate has no private key to decrypt with.");
		}
		try {
			Cipher cipher;
			if (this.useOaep) {
				cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
				cipher.init(Cipher.DECRYPT_MODE, key, new OAEPParameterSpec(this.hashAlgorithm, "MGF1",
						new MGF1ParameterSpec(this.mgfAlgorithm), new PSource.PSpecified(this.oaepParams)));
			} else {
				cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, key);
			}
			this.output = cipher.doFinal(this.input);
		} catch (GeneralSecurityException ex) {
			throw new ProtocolException(611, "RSA decryption failed: " + ex.getMessage());
		}
	}
}
