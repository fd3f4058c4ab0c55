package JalraTor;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * CMS (PKCS #7) messages: signs content with the certificate and private key of a store, and
 * encrypts data for a recipient's certificate. Type 2 makes a detached signature, any other type
 * one that carries the content. "UseInternalSecurityAPI=true" in the configuration signs with the
 * JDK's own providers rather than Bouncy Castle's.
 */
class CmsProcessor {

	private final Object syncObject;
	private int type;
	private int storeType;
	private String store = "";
	private String storePassword = "";
	private String subject = "";
	private boolean useInternalSecurityApi;
	private byte[] content = CertificateStoreBase.EMPTY_BYTES;
	private String recipientCertificate = "";
	private byte[] signature = CertificateStoreBase.EMPTY_BYTES;
	private byte[] encrypted = CertificateStoreBase.EMPTY_BYTES;

	public CmsProcessor() {
		this(null, new Object());
	}

	public CmsProcessor(Object listener, Object syncObject) {
		this.syncObject = syncObject;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCredentials(int storeType, String store, String password, String subject) {
		this.storeType = storeType;
		this.store = store;
		this.storePassword = password;
		this.subject = subject;
	}

	public void setCredentials(int storeType, String store, String password, String subject, String config) {
		setCredentials(storeType, store, password, subject);
		String[] settings = config == null ? new String[0] : config.split("[\r\n;]");
		for (int i = 0; i < settings.length; i++) {
			int eq = settings[i].indexOf('=');
			if (eq > 0 && settings[i].substring(0, eq).trim().equalsIgnoreCase("UseInternalSecurityAPI")) {
				useInternalSecurityApi = settings[i].substring(eq + 1).trim().equalsIgnoreCase("true");
			}
		}
	}

	public void setContent(String content) {
		this.content = content == null ? CertificateStoreBase.EMPTY_BYTES : content.getBytes(StandardCharsets.UTF_8);
	}

	public void setData(byte[] data) {
		this.content = data == null ? CertificateStoreBase.EMPTY_BYTES : data;
	}

	/**
	 * The recipient's certificate, PEM or base64 DER, that encrypt uses.
	 */
	public void setPassword(String certificate) {
		this.recipientCertificate = certificate == null ? "" : certificate;
	}

	public void sign() {
		synchronized (syncObject) {
			Certificate2 signer = new Certificate2(storeType, store, storePassword, subject);
			X509Certificate certificate = signer.getX509Certificate();
			PrivateKey key = signer.getPrivateKey();
			if (key == null) {
				throw new ProtocolException(275, "Cannot sign: the certificate \"" + subject + "\" has no private key.");
			}
			try {
				JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(signatureAlgorithm(key));
				JcaDigestCalculatorProviderBuilder digestBuilder = new JcaDigestCalculatorProviderBuilder();
				if (!useInternalSecurityApi) {
					signerBuilder.setProvider(new BouncyCastleProvider());
					digestBuilder.setProvider(new BouncyCastleProvider());
				}
				ContentSigner contentSigner = signerBuilder.build(key);
				CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestBuilder.build())
						.build(contentSigner, certificate));
				generator.addCertificates(new JcaCertStore(java.util.Collections.singletonList(certificate)));
				CMSSignedData signed = generator.generate(new CMSProcessableByteArray(content), type != 2);
				signature = signed.getEncoded();
			} catch (Exception e) {
				throw new ProtocolException(e, 275, "Cannot sign: " + ProtocolException.getErrorText(e));
			}
		}
	}

	private static String signatureAlgorithm(PrivateKey key) {
		String algorithm = key.getAlgorithm();
		if (algorithm.equals("EC")) {
			return "SHA256withECDSA";
		} else if (algorithm.equals("DSA")) {
			return "SHA256withDSA";
		} else if (algorithm.startsWith("Ed")) {
			return algorithm;
		}
		return "SHA256withRSA";
	}

	public byte[] getSignature() {
		return signature;
	}

	public void encrypt() {
		synchronized (syncObject) {
			String text = recipientCertificate.trim();
			Certificate2 recipient = text.startsWith("-----") ? new Certificate2(text)
					: new Certificate2(ByteUtil.decode(text));
			try {
				CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
				generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(recipient.getX509Certificate()));
				CMSEnvelopedData enveloped = generator.generate(new CMSProcessableByteArray(content),
						new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build());
				encrypted = enveloped.getEncoded();
			} catch (Exception e) {
				throw new ProtocolException(e, 276, "Cannot encrypt: " + ProtocolException.getErrorText(e));
			}
		}
	}

	public byte[] getEncrypted() {
		return encrypted;
	}
}
