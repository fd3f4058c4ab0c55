package JalraTor;

import java.util.Vector;

public class XmlDecryptor extends NoOpListener2
		implements ProtocolCallback2 {
	
	/**
	 * Callback used for all messaging.
	 */
	private ProtocolCallback2 callback = null;

	/**
	 * Certificate used for decryption.
	 */
	private Certificate2 keyInfo;

	/**
	 * Maintains a list of top-level <c>EncryptedData</c> nodes.
	 */
	private StringList dataElements = new StringList();

	/**
	 * Has a list of <c>EncryptedKey</c> nodes. These are keys that will be used
	 * for decrypting <c>EncryptedData</c> nodes.
	 */
	private StringList keyElements = new StringList();

	/**
	 * Decryption parameters passed to the decryptor.
	 */
	private BinaryBuffer decryptionParams = new BinaryBuffer();

	/**
	 * Name of the key used for decryption.
	 */
	private TextBuffer keyName = new TextBuffer();

	/**
	 * XPath of the encrypted key.
	 */
	private TextBuffer encryptedKeyXPath = new TextBuffer();

	/**
	 * Has a list of nodes which might contain the ds:RsaKeyValue node.
	 */
	private StringList rsaKeyElements = new StringList();

	/**
	 * Has a list of nodes which might contain ds:MGF1 node.
	 */
	private StringList mgf1KeyElements = new StringList();

	/**
	 * URI of the key.
	 */
	private TextBuffer keyUri = new TextBuffer();

	/**
	 * Name of the default symmetric encryption algorithm.
	 */
	private TextBuffer encryptionAlgorithm = new TextBuffer();

	/**
	 * Digest method used for RSA Key Value.
	 */
	private TextBuffer rsaHashAlgorithm = new TextBuffer();

	/**
	 * RSA master key digest method for <c>MGF1</c> digest method.
	 */
	private TextBuffer mgf1HashAlgorithm = new TextBuffer();

	/**
	 * Holds the string representation of OAEP (Optimal Asymmetric Encryption
	 * Padding) parameter.
	 */
	private TextBuffer oaepParams = new TextBuffer();

	/**
	 * Error flag; cleared on reset.
	 */
	private boolean failed;

	/**
	 * Header flag; cleared on construction.
	 */
	private boolean headerEnabled;

	/**
	 * Contains XML document nodes.
	 */
	private Vector nodes = new Vector();

	/**
	 * Stores all found namespaces within <c>document</c>.
	 */
	private Vector namespaces = new Vector();

	/**
	 * Contains <c>EncryptedData</c> elements and supply related information to
	 * objects.
	 */
	private Vector dataItems = new Vector();

	/**
	 * Contains <c>EncryptedKey</c> elements and supply related information to
	 * objects.
	 */
	private Vector keyItems = new Vector();
	

	/**
	 * Initializes this class.
	 * 
	 * @param className the owner object; used as callback when it implements ProtocolCallback2
	 * @param target the end point of communication
	 */
	public XmlDecryptor(Object className, Object target)
	{
		super(className, target);

		if (className instanceof ProtocolCallback2)
			callback = (ProtocolCallback2) className;
		
		// resetDefaults may throw, which a constructor cannot pass on here, so the exception is
		// dropped and the defaults stay partly applied.
		try {
			headerEnabled = false;
			resetDefaults();
		} catch (ProtocolException e) {
		}
	}
	

	public void onNotice(int eventCode, String data)
	{
		if (callback != null)
			callback.onNotice(eventCode, data);
	}
	

	public void reportError(String caller, int errorCode, String errorText)
	{
		if (callback != null)
			callback.reportError(caller, errorCode, errorText);
	}
	

	public void onWarning(String warning)
	{
		if (callback != null)
			callback.onWarning(warning);
	}
	

	public void onProgress(long eventId,
			               int progressId,
			               int total,
			               boolean[] cancel)
	{
		if (callback != null)
			callback.onProgress(eventId, progressId, total, cancel);
	}

	
	/**
	 * Sets the certificate used for XML decryption.
	 * 
	 *  @param value Stores the certificate data.
	 */
	public void setKeyInfo(Certificate2 value) { keyInfo = value; }


	/**
	 * Sets the name of the default symmetric encryption algorithm.
	 *@param encAlgorithm Name of the default symmetric encryption algorithm.
	 */
	public void onEvent(String encAlgorithm) { encryptionAlgorithm.setText(encAlgorithm); }
	

	/**
	 * Assigns the key name used with decryption.
	 * 
	 * @param value value to set
	 */
	public void onClose(String value) { keyName.setText(value); }
	

	/** Gets the key name used with decryption. */
	public String getName() { return keyName.getText(); }
	

	/** Sets the digest method used for RSA Key Value. */
	public void setRsaHashAlgorithm(String value)
	{
		rsaHashAlgorithm.setText(value);
	}
	
   
	/** Gets the digest method used for RSA Key Value. */
	public String getRsaHashAlgorithm()
	{
		return rsaHashAlgorithm.getText();
	}
	

	/** Gets the name identifying the digest algorithm used
	 * for MGF1 (Mask Generation Function). */
	public 	String getMgf1HashAlgorithm()
	{
		return mgf1HashAlgorithm.getText();
	}
	

	/**  Sets the name identifying the digest algorithm
	 * used for MGF1 (Mask Generation Function). */
	public void setMgf1HashAlgorithm(String value)
	{
		mgf1HashAlgorithm.setText(value);
	}
	

	/** Gets the string representation of OAEP (Optimal Asymmetric Encryption
	 * Padding) parameter. */
	public String getOaepParams() 
	{
		return oaepParams.getText();
	}

	/** Sets the string representation of OAEP (Optimal Asymmetric Encryption
	 * Padding) parameter. */
	public void setOaepParams(String value) { oaepParams.setText(value); }
	
	
	/** Decrypts EncryptedData elements contained in inputStream. */
	public void decryptXml() throws ProtocolException
	{
		log("Starting to decrypt XML.");

		// The root name is set from the input before scanning. The finally block always finishes
		// and clears it, even when scanning or decryption fails.
		prepareDecryption();

		try {

			if (inputStream != null || inputBufferEnabled) {
				
				TextBuffer buf = new TextBuffer();
				readInputInto(buf);
				setRootName(buf.getText());
			}

			// Progress runs from 0 to 100. loadEncryptedData covers the 5–55 bands and decryptKeys
			// covers 60–95.
			reportProgress(0, 100, 0, 0);

			loadEncryptedData();

			decryptKeys();

			reportProgress(0, 100, 100, 0);

		} finally {

			log("Finished decrypting XML.");
			finishRoot(getRootName());
			setRootName("");
		}
	}
	
	
	/** Resets values to their defaults. */
	public void resetDefaults() throws ProtocolException
	{
		// The null checks guard against the base reset running before field initializers have run,
		// which happens when the super constructor calls it.
		super.resetDefaults();

		if (keyElements == null)
			keyElements = new StringList();
		
		if (dataElements == null)
			dataElements = new StringList();
		
		if (nodes == null)
			nodes = new Vector();
		
		if (namespaces == null)
			namespaces = new Vector();
		
		if (dataItems == null)
			dataItems = new Vector();
		
		if (keyItems == null)
			keyItems = new Vector();
		
		if (decryptionParams == null)
			decryptionParams = new BinaryBuffer();
		
		if (keyName == null)
			keyName = new TextBuffer();
		
		if (rsaKeyElements == null)
			rsaKeyElements = new StringList();
		
		if (mgf1KeyElements == null)
			mgf1KeyElements = new StringList();
		
		if (encryptedKeyXPath == null)
			encryptedKeyXPath = new TextBuffer();
		
		if (keyUri == null)
			keyUri = new TextBuffer();
		
		if (encryptionAlgorithm == null)
			encryptionAlgorithm = new TextBuffer();
		
		if (rsaHashAlgorithm == null)
			rsaHashAlgorithm = new TextBuffer();
		
		if (mgf1HashAlgorithm == null)
			mgf1HashAlgorithm = new TextBuffer();

		if (oaepParams == null)
			oaepParams = new TextBuffer();

		keyInfo = null;
		failed = false;
		// The default symmetric algorithm is 3DES only when cipher mode 2 is allowed, otherwise
		// AES256.
		encryptionAlgorithm.setText(
				CryptoFacade.isCipherAllowed(2)
				? "3DES"
						: "AES256");
		keyElements.clear();
		dataElements.clear();
		rsaKeyElements.clear();
		mgf1KeyElements.clear();
		rsaHashAlgorithm.setText("SHA1");
		mgf1HashAlgorithm.setText("SHA1");
		oaepParams.clear();
		nodes.clear();
		namespaces.clear();
		dataItems.clear();
		keyItems.clear();
		decryptionParams.clear();
		keyName.clear();
		encryptedKeyXPath.clear();
		keyUri.clear();
		// State 2 is set last, after every list and buffer has been cleared.
		setState(2);
	}
	

	/**
	 * Finds and loads all Encrypted Data elements from the input stream.
	 *
	 */
	private void loadEncryptedData()
	{
		EncryptionElementScanner el;

		el = new EncryptionElementScanner();
		setProgressMin(5);
		setProgressMax(20);
		el.setOutput(getOutput());
		el.setStreamWriter(this);
		el.findEncryptedElements(dataElements, keyElements);

		// At least one EncryptedData element is required. EncryptedKey elements may be absent.
		if (dataElements.size() == 0) 
			throw new ProtocolException(609, "Required element \"<EncryptedData>\" is missing.");

		dataItems.clear();
		keyItems.clear();
		setProgressMin(25);
		setProgressMax(40);

		for (int i = 0; i < dataElements.size(); i++) {
			
			EncryptionInfo ei = new EncryptionInfo();
			dataItems.add(ei);
			ei = (EncryptionInfo) dataItems.get(dataItems.size() - 1);
			
			// The step is scaled over the current band. With 3 elements, element 1 spans 5 to 10
			// of 15.
			int start = (15 * i) / dataElements.size();
			int end = (15 * (i + 1)) / dataElements.size();
			
			reportStep(start, 0);
			ei.appendEncryptedElement(dataElements.getItem(i), false);
			reportStep(end, 0);
		}

		setProgressMin(45);
		setProgressMax(55);

		for (int i = 0; i < keyElements.size(); i++) {
			
			EncryptionInfo ei = new EncryptionInfo();
			keyItems.add(ei);
			ei = (EncryptionInfo) keyItems.get(keyItems.size() - 1);
			
			// The same scaling over 10 steps: with 4 keys, key 2 spans 5 to 7, using integer
			// division.
			int start = (10 * i) / keyElements.size();
			int end = (10 * (i + 1)) / keyElements.size();
			
			reportStep(start, 0);
			ei.appendEncryptedElement(keyElements.getItem(i), true);
			reportStep(end, 0);
		}
	}
	

	/**
	 * Does all decryption work. For internal use only.
	 */
	private void decryptKeys()
	{
		XmlEncryptionDecryptor dec;
		
		dec = new XmlEncryptionDecryptor();
		setProgressMin(60);
		setProgressMax(95);
		setEnabled(true);
		dec.setOutput(getOutput());
		dec.setStreamWriter(this);
		dec.decrypt(this, dataItems, keyItems, decryptionParams, keyInfo);
	}
	

	protected String processConfig(PropertyReader property) throws ProtocolException
	{
		if (property.matches("KeyName")) {
			
			if (property.isRead())
				return getName();
			
			onClose(property.getValue());
			
		} else if (property.matches("EncryptedKeyXPath")) {
			
			if (property.isRead())
				return encryptedKeyXPath.getText();
			
			encryptedKeyXPath.setText(property.getValue());
		} else if (property.matches("RSAHashAlgorithm") ||
				property.matches("OAEPRSAHashAlgorithm")) {
			
			// Both property names map to the same setting.
			if (property.isRead())
				return "" + getRsaHashAlgorithm();
			
			setRsaHashAlgorithm(property.getStringValue());
			
		} else if (property.matches("MGF1HashAlgorithm") ||
				property.matches("OAEPMGF1HashAlgorithm")) {
			
			if (property.isRead())
				return "" + getMgf1HashAlgorithm();
			
			setMgf1HashAlgorithm(property.getStringValue());
			
		} else if (property.matches("OAEPParams")) {
			
			if (property.isRead())
				return "" + getOaepParams();
			
			setOaepParams(property.getStringValue());
			
		} else if (property.matches("UseFIPSCompliantAPI")) {
			
			if (property.isRead())
				return super.processConfig(property);
			
			// Nothing is done unless the flag actually changes. After enabling FIPS, a disallowed
			// 3DES default is moved to AES256.
			if(SettingsBase.useFipsCompliantApi !=
					property.getBooleanValue()) {
				
				super.processConfig(property);

				if (SettingsBase.useFipsCompliantApi &&
						encryptionAlgorithm.equalsText(
								"3DES") &&
								! CryptoFacade.isCipherAllowed(2))
					encryptionAlgorithm.setText(
							"AES256");
			}
			
		} else
			return super.processConfig(property);

		// Every write path returns an empty string; reads return the current value.
		return "";
	}
}
