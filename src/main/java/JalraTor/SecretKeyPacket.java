/*
 * Holds a secret-key packet on top of the public-key fields it inherits, keeping the protected
 * secret block (encryptedData) alongside the decoded secret values d, u, x and sk. readBody and
 * writeBody move the S2K usage byte, symmetric algorithm, S2K spec and protected block to and from
 * the body, and getters call ensureDecoded before reading a field. decryptKey turns encryptedData
 * into the secret fields, encryptSecretData or encryptV3Key turn them back, and loadKey and
 * getKeyPacket convert between those fields and key objects. Once loadKeyRing has run, protection
 * and unlocking go through the PgpSecretKey instead, and encryptedData may stay empty.
 */
package JalraTor;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Represents the entire Secret-Key packet.
 */
public class SecretKeyPacket extends PublicKeyPacket
{
	private int s2kUsage;
	private int symmetricAlgorithm;
	private StringToKey s2k = new StringToKey();
	/**
	 * Protected block as it follows the S2K fields: for version 4 the IV plus ciphertext, or the
	 * plain MPIs plus check value when usage is 0; for version 3 the IV, four MPI headers each
	 * followed by ciphertext, and a 2-byte checksum.
	 */
	private TextBuffer encryptedData = new TextBuffer();

	private TextBuffer secretD = new TextBuffer();
	private TextBuffer secretU = new TextBuffer();
	private TextBuffer secretX = new TextBuffer();
	private TextBuffer secretSk = new TextBuffer();

	/**
	 * Offset in the body where the secret part starts, i.e. the end of the public-key fields; set
	 * by both readBody and writeBody.
	 */
	private int dataLength;
	/**
	 * Optional key-ring source; when non-null, encryptKey, decryptKey and writeBody's empty-data
	 * check all take the key-ring path.
	 */
	private PgpSecretKey keyRing;
	/**
	 * Passphrase last given to encryptKey; writeKey uses it to protect the exported key.
	 */
	private TextBuffer passphraseBuffer = new TextBuffer();
	
	//===================================================================
	/**
	 * Constructor
	 */
	public SecretKeyPacket()
	{
		super();
		// Usage 0xFE by default, so writeBody emits the usage byte, the algorithm byte and the S2K
		// spec until the usage is changed.
		setPacketTag(5);
		s2kUsage = 0xFE;
		symmetricAlgorithm = 3;
		dataLength = 0;
		keyRing = null;
	}
	/**
	 *===================================================================
	 * Accessor Method
	 *===================================================================
	 */
	/**
	 * Gets the s2kusage value.
	 */
	public int getS2kUsage()
	{
		ensureDecoded();
		return s2kUsage;
	}
	/**
	 * Sets the s2kusage value.
	 */
	public void checkVersion(int s2kusage)
	{
		// Stores the new S2K usage and calls markModified only when the value actually differs.
		if(s2kUsage != s2kusage){
			s2kUsage = s2kusage;
			markModified();
		}
	}
	/**
	 * Gets the symmetric key algorithm value.
	 */
	public int getSymmetricAlgorithm()
	{
		ensureDecoded();
		return symmetricAlgorithm;
	}
	/**
	 * Sets the symmetric key algorithm.
	 */
	public void setSymmetricAlgorithm(int algorithm)
	{
		if(symmetricAlgorithm != algorithm){
			symmetricAlgorithm = algorithm;
			markModified();
		}
	}
	/**
	 * Gets the s2k specification.
	 */
	public StringToKey getS2k()
	{
		ensureDecoded();
		return s2k;
	}
	/**
	 *================
	 * Secret D
	 *================
	 */
	/**
	 * Gets the secret 'd' value.
	 */
	public byte[] getSecretD()
	{
		ensureDecoded();
		return secretD.getBytes();
	}
	/**
	 * Gets the length of secret 'd' value.
	 */
	public  int getSecretDLength()
	{
		ensureDecoded();
		return secretD.length();
	}
	/**
	 * Sets the secret 'd' value.
	 */
	public void setSecretD(byte[] buf, int len)
	{
		// Always marks the packet modified, even when the bytes are unchanged.
		secretD.set(buf, len);
		markModified();
	}
	//*==============
	//* Secret U
	//*==============
	/**
	 * Gets the secret 'u' value.
	 */
	public byte[] getSecretU()
	{
		ensureDecoded();
		return secretU.getBytes();
	}
	/**
	 * Gets the length of secret 'u' value.
	 */
	public int getSecretULength()
	{
		ensureDecoded();
		return secretU.length();
	}
	/**
	 * Sets the secret 'u' value.
	 */
	public void setSecretU(byte[] buf, int len)
	{
		secretU.set(buf, len);
		markModified();
	}
	//*================
	//* Secret X
	//*================
	/**
	 * Gets the secret 'x' value.
	 */
	public byte[] getSecretX()
	{
		ensureDecoded();
		return secretX.getBytes();
	}
	/**
	 * Gets the length of secret 'x' value.
	 */
	public int getSecretXLength()
	{
		ensureDecoded();
		return secretX.length();
	}
	/**
	 * Sets the secret 'x' value.
	 */
	public void setSecretX(byte[] buf, int len)
	{
		secretX.set(buf, len);
		markModified();
	}
	//*===============
	//* Secret Sk
	//*===============
	/**
	 * Gets the secret 'sk' value.
	 */
	public byte[] getSecretSk()
	{
		ensureDecoded();
		return secretSk.getBytes();
	}
	/**
	 * Gets the length of secret 'sk' value.
	 */
	public int getSecretSkLength()
	{
		ensureDecoded();
		return secretSk.length();
	}
	/**
	 * Sets the secret 'sk' value.
	 */
	public void setSecretSk(byte[] buf, int len)
	{
		secretSk.set(buf, len);
		markModified();
	}
	/**
	 * Gets the body length.
	 */
	@Override
	public int getBodyLength()
	{
		// Encoding runs before decoding because dataLength is set in both writeBody and
		// readBody. It holds the offset where the secret fields begin, not the full body length.
		ensureEncoded();
		ensureDecoded();
		return dataLength;
	}
	/**
	 * Check whether the value has secret data or not.
	 */
	public boolean hasSecretData()
	{
		// && binds tighter than ||, so RSA needs both d and u, while x or sk alone is enough; a
		// packet that is still encrypted returns false.
		return ( getSecretDLength() > 0 && getSecretULength() > 0 ||
				getSecretXLength() > 0 ||
				getSecretSkLength() > 0 );
	}
	//===================================================================
	/**
	 * Gets the key value.
	 */
	public Object getKeyPacket(String passphrase)
	{
		// super.createKey supplies the public-key object; each case below casts it to the class
		// for that algorithm id and adds the secret part.
		Object key = super.createKey();
		// Decrypts on demand; with an empty passphrase and a non-zero usage, decryptKey throws
		// error 122.
		if(hasSecretData() == false){
			decryptKey(passphrase);
		}
		checkVersion2(getVersion());
		switch(getAlgorithm())
		{
			case 1:
			case 2:
			case 3:
			{
				CryptoKey rsa = (CryptoKey)key;
				rsa.privateExponent = getSecretD();
				rsa.primeP = getPrime();
				rsa.primeQ = getSubgroupOrder();
				return rsa;
			}
			case 16:
			{
				if(SettingsBase.useFipsCompliantApi)
					throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");
				ElGamalPublicKeyData elg = (ElGamalPublicKeyData)key;
				elg.privateX = getSecretX();
				return elg;
			}
			case 17:
			{
				DsaKey dsa = (DsaKey)key;
				dsa.privateX = getSecretX();
				return dsa;
			}
			case 18:
			{
				AsymmetricKey ecdh = (AsymmetricKey)key;
				// For Montgomery curves sk is reversed in byte order, undoing the reversal loadKey
				// applies when storing it.
				if(ecdh.isMontgomery()){
					ecdh.privateKey = ByteUtil.copyOf(getSecretSk());
					ByteUtil.reverse(ecdh.privateKey);
				}
				else
					ecdh.privateKey = getSecretSk();
				return ecdh;
			}
			case 19:
			{
				AsymmetricKey ecdsa = (AsymmetricKey)key;
				ecdsa.privateKey = getSecretSk();
				return ecdsa;
			}
			case 22:
			{
				AsymmetricKey eddsa = (AsymmetricKey)key;
				eddsa.privateKey = getSecretSk();
				return eddsa;
			}
			default:
			{
				TextBuffer msg = new TextBuffer();
				msg.setText("Unsupport public-key algorithms: ");
				msg.append(PgpUtil.getPublicKeyAlgorithmName(getAlgorithm()));
				throw new ProtocolException(109, msg.toText());
			}
		}
	}
	
	//===================================================================
	/**
	 * Loads and sets the key.
	 */
	@Override
	public void loadKey(Object key)
	{
		// super.loadKey fills the public part; each branch then stores the secret values and
		// forces the algorithm id from the key's class, so an RSA key always comes back as id 1.
		super.loadKey(key);
		if(key instanceof CryptoKey){
			CryptoKey rsa = (CryptoKey)key;
			TextBuffer tmp = new TextBuffer();
			setSecretD(rsa.privateExponent, rsa.privateExponent.length);
			setPrime(rsa.primeP, rsa.primeP.length);
			setSubgroupOrder(rsa.primeQ, rsa.primeQ.length);
			// u = p^-1 mod q; e.g. p = 7, q = 11 gives u = 8, since 7*8 = 56 = 5*11 + 1.
			// BigInteger.modInverse throws ArithmeticException when no inverse exists, and that is
			// not caught here.
			computeModInverse(prime, subgroupOrder, tmp);
			setSecretU(tmp.getBytes(), tmp.length());
			setAlgorithm((byte)1);
		}
		else if(key instanceof DsaKey){
			DsaKey dsa = (DsaKey)key;
			setSecretX(dsa.privateX, dsa.privateX.length);
			setAlgorithm((byte)17);
		}
		else if(key instanceof ElGamalPublicKeyData){
			if(SettingsBase.useFipsCompliantApi)
				throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");
			ElGamalPublicKeyData elg = (ElGamalPublicKeyData)key;
			setSecretX(elg.privateX, elg.privateX.length);
			setAlgorithm((byte)16);
		}
		else if(key instanceof AsymmetricKey){
			AsymmetricKey ec = (AsymmetricKey)key;
			// Edwards keys keep sk as given with id 22, Montgomery keys are stored byte-reversed
			// with id 18, and any other curve gets id 19.
			if(ec.isEdwards()){
				setSecretSk(ec.privateKey, ec.privateKey.length);
				setAlgorithm((byte)22);
			}
			else if(ec.isMontgomery()){
				byte[] secKey = ByteUtil.copyOf(ec.privateKey);
				ByteUtil.reverse(secKey);
				setSecretSk(secKey, secKey.length);
				setAlgorithm((byte)18);
			}
			else{
				setSecretSk(ec.privateKey, ec.privateKey.length);
				setAlgorithm((byte)19);
			}
		}
		else{
			TextBuffer msg = new TextBuffer();
			msg.setText("Unsupport public-key algorithms: ");
			msg.append(PgpUtil.getPublicKeyAlgorithmName(getAlgorithm()));
			throw new ProtocolException(109, msg.toText());
		}
	}
	
	public void encryptKey(String passphrase)
	{
		int version = getVersion();
		// Versions other than 3 or 4 fail first; then the secret fields must be present, which for
		// a packet read from input means decryptKey has run.
		checkVersion2(version);
		if(hasSecretData() == false)
			throw new ProtocolException(508, "Have not decrypted.");
		// Saved before branching so writeKey can protect an exported key with it.
		passphraseBuffer.setText(passphrase);
		// A key-ring-backed packet re-protects the key ring and leaves encryptedData as it is.
		if(hasKeyRing())
			setKeyRingPassphrase(passphrase);
		else
			encryptSecretData(passphrase);
	}
	
	private void encryptSecretData(String passphrase)
	{
		// Version 3 has its own layout; there an empty passphrase is allowed only when the usage
		// is already 0.
		if(getVersion() == 3){
			if(PgpUtil.isNullOrEmpty(passphrase) &&
					getS2kUsage() != 0/*Unencrypted*/)
				throw new ProtocolException(122, PgpUtil.getErrorMessage(122));
			encryptV3Key(passphrase);
			return;
		}
		
		// An empty passphrase switches the usage to 0 so the block is stored unencrypted; a
		// passphrase on a usage-0 packet switches it to 254 so the cipher path below runs. Other
		// non-zero usages stay as they are.
		if(PgpUtil.isNullOrEmpty(passphrase))
			checkVersion(0/*Unencrypted*/);
		else if(getS2kUsage() == 0/*Unencrypted*/)
			checkVersion(254);

		TextBuffer webcrypt = new TextBuffer();
		try{
			switch(getAlgorithm())
			{
				case 1:
				case 2:
				case 3:{
					// RSA goes out as d, the smaller prime, the larger prime, then u, with u the
					// inverse of the first prime modulo the second.
					writeMpi(webcrypt, getSecretD(), getSecretDLength());
					if(isPQSwapped()){
						writeMpi(webcrypt, getPrime(), getPrimeLength());
						writeMpi(webcrypt, getSubgroupOrder(), getSubgroupOrderLength());
						writeMpi(webcrypt, getSecretU(), getSecretULength());
					}
					else{
						// When p >= q the primes are written in swapped order and u is recomputed
						// as q^-1 mod p to match; e.g. p = 11, q = 7 writes 7, 11 and u = 8.
						TextBuffer u = new TextBuffer();
						writeMpi(webcrypt, getSubgroupOrder(), getSubgroupOrderLength());
						writeMpi(webcrypt, getPrime(), getPrimeLength());
						computeModInverse(subgroupOrder, prime, u);
						writeMpi(webcrypt, u.getBytes(), u.length());
					}
					break;
				}
				case 16:       // fall thru to DSA
				case 17 :{
					writeMpi(webcrypt, getSecretX(), getSecretXLength());
					break;
				}
				case 18:
				case 19:
				case 22:{
					writeMpi(webcrypt, getSecretSk(), getSecretSkLength());
					break;
				}
				default:{
					TextBuffer msg = new TextBuffer();
					msg.setText("Unsupport public-key algorithms: ");
					msg.append(PgpUtil.getPublicKeyAlgorithmName(getAlgorithm()));
					throw new ProtocolException(109, msg.toText());
				}
			}

			// Usage 254 appends a digest of the plaintext MPIs from PgpUtil.createHash(2); every
			// other usage appends PgpUtil.appendChecksum's value instead.
			if(getS2kUsage() == 254){
				CryptoFacade crypto = PgpUtil.createHash(2);
				PgpUtil.updateHash(crypto, webcrypt.getBytes(), webcrypt.length());
				TextBuffer digest = new TextBuffer();
				PgpUtil.finishHash(crypto, digest);
				webcrypt.appendBuffer(digest);
			}
			else
				PgpUtil.appendChecksum(webcrypt.getBytes(), webcrypt.length(), webcrypt);

			// Only non-zero usages encrypt; with usage 0 the plaintext MPIs and check value are
			// stored as they are.
			if(getS2kUsage() != 0){
				BinaryBuffer oldKeyAlg = new BinaryBuffer();
				// 0xFE and 0xFF derive the key through the S2K spec at the symmetric algorithm's
				// key length; other usages use the PgpUtil.createHash(1) digest of the passphrase
				// bytes as the key.
				if(getS2kUsage() == 0xFE || getS2kUsage() == 0xFF)
					getS2k().deriveKey(oldKeyAlg, passphrase,
							PgpUtil.getKeyLength(getSymmetricAlgorithm()));
				else{
					TextBuffer keyTxt = new TextBuffer();
					PgpUtil.appendStringBytes(keyTxt, passphrase);
					CryptoFacade oldKeyCrypto = PgpUtil.createHash(1);
					PgpUtil.updateHash(oldKeyCrypto, keyTxt.getBytes(), keyTxt.length());
					PgpUtil.finishHashBinary(oldKeyCrypto, oldKeyAlg);
				}
				TextBuffer iv = new TextBuffer();
				// The IV is one cipher block, e.g. 16 bytes for a 128-bit block, and is placed in
				// front of the ciphertext so decryption can recover it.
				PgpUtil.generateIv(iv, PgpUtil.getBlockSizeBits(getSymmetricAlgorithm())/8/*MAX_BLOCK_BYTES*/);
				CryptoFacade crypto = PgpUtil.createCipher(getSymmetricAlgorithm(), oldKeyAlg.getBytes(),
						iv.getBytes(), false, 4, 1);
				TextBuffer cipher = new TextBuffer();
				cipher.setBytes(crypto.cipherEncrypt(webcrypt.getBytes(), 0, webcrypt.length(), true));
				webcrypt.clear();
				webcrypt.appendBytes(iv.getBytes(), iv.length());
				webcrypt.appendBytes(cipher.getBytes(), cipher.length());
			}
			encryptedData.set(webcrypt.getBytes(), webcrypt.length());
			markModified();
		}
		catch (Exception e) {
			// Any failure, including the unsupported-algorithm ProtocolException thrown above,
			// surfaces as error 123 with the cause's detail.
			throw new ProtocolException(e, 123, PgpUtil.getErrorMessageWithDetail(123, ProtocolException.getDetailMessage(e)));
		}
	}

	public void decryptKey(String passphrase)
	{
		checkVersion2(getVersion());
		// A key-ring packet unlocks the ring and reloads the secret fields through loadKey instead
		// of reading encryptedData.
		if(hasKeyRing()){
			loadKeyRingEntry(passphrase, false);
			return;
		}
		int s2kusage = getS2kUsage();
		StringToKey s2kspec = getS2k();
		// Usage 0xFF/0xFE with a GNU dummy S2K spec returns without decrypting, leaving the secret
		// fields as they were.
		if((s2kusage == 0xFF || s2kusage == 0xFE) &&
				s2kspec.isGnuDummy() == true)
			return;
		// Checked in this order: an empty block fails with 508 before a missing passphrase fails
		// with 122.
		if(encryptedData.length() <= 0)
			throw new ProtocolException(508, "No secret key data.");
		if(PgpUtil.isNullOrEmpty(passphrase) &&
				s2kusage != 0/*Unencrypted*/)
			throw new ProtocolException(122, PgpUtil.getErrorMessage(122));
		if(getVersion() == 3){
			decryptV3Key(passphrase);
			return;
		}
		TextBuffer webcrypt = new TextBuffer();
		try{
		// decryptProtectedValue takes the usage, S2K spec and passphrase and fills webcrypt, which
		// is then parsed as MPIs in the order encryptSecretData writes them.
		PgpSecretKey.decryptProtectedValue(getSymmetricAlgorithm(), s2kusage,
				passphrase, s2kspec, encryptedData.getBytes(), encryptedData.length(), webcrypt);
		AbstractPacket webNode = new AbstractPacket();
		webNode.setInput(webcrypt.getBytes(), webcrypt.length());
		switch(getAlgorithm())
		{
			case 1:
			case 2:
			case 3:{
				// The four RSA buffers are cleared and refilled in wire order d, p, q, u; p and q
				// go into the inherited prime and subgroupOrder buffers.
				secretD.clear();
				prime.clear();
				subgroupOrder.clear();
				secretU.clear();
				webNode.readMpi(secretD);
				webNode.readMpi(prime);
				webNode.readMpi(subgroupOrder);
				webNode.readMpi(secretU);
				break;
			}
			case 16:       // fall thru to DSA
			case 17:{
				secretX.clear();
				webNode.readMpi(secretX);
				break;
			}
			case 18:
			case 19:
			case 22:{
				secretSk.clear();
				webNode.readMpi(secretSk);
				break;
			}
			default:{
				TextBuffer msg = new TextBuffer();
				msg.setText("Unsupport public-key algorithms: ");
				msg.append(PgpUtil.getPublicKeyAlgorithmName(getAlgorithm()));
				throw new ProtocolException(109, msg.toText());
			}
		}
		}
		catch(Exception e){
			// A wrong passphrase, corrupt data and an unsupported algorithm all come back as error
			// 122.
			throw new ProtocolException(e, 122, PgpUtil.getErrorMessage(122));
		}
	}

	//===================================================================
	public void loadKeyRing(String text)
	{
		// Replaces any earlier key ring; from here on encryptKey, decryptKey and writeBody treat
		// the packet as key-ring backed.
		keyRing = new PgpSecretKey();
		keyRing.loadFromText(text);
		markLoaded();
	}

	public void updateKeyRing(String passphrase)
	{
		// Does nothing without a key ring; otherwise it unlocks, reloads the secret fields and
		// re-encrypts them into encryptedData with the same passphrase.
		if(hasKeyRing() == false)
			return;
		loadKeyRingEntry(passphrase, true);
		markModified();
	}

	public void writeKey(String path)
			throws IOException
	{
		// Requiring decrypted data here also keeps getKeyPacket below from trying to decrypt with
		// its empty passphrase.
		if(!hasSecretData())
			throw new ProtocolException(112, "Convert keyring is not supported yet.");
		BinaryBuffer binbuf = new BinaryBuffer();
		if(hasKeyRing())
			keyRing.encodeTo(binbuf);
		else{
			PgpSecretKey sk = new PgpSecretKey();
			Object key = getKeyPacket("");
			// For RSA the exported key ends up with the smaller prime in primeP: if p < q the
			// stored u becomes the coefficient; otherwise p and q are swapped and the coefficient
			// recomputed as primeP^-1 mod primeQ, e.g. p = 11, q = 7 exports 7, 11 and 8.
			if(key instanceof CryptoKey){
				CryptoKey rsa = (CryptoKey)key;
				if(isPQSwapped())
					rsa.crtCoefficient = getSecretU();
				else{
					// Swap p and q
					byte[] primeP = rsa.primeP;
					rsa.primeP = ((CryptoKey)key).primeQ;
					rsa.primeQ = primeP;
					TextBuffer u = new TextBuffer();
					computeModInverse(subgroupOrder, prime, u);
					rsa.crtCoefficient = u.getBytes();
				}
				key = rsa;
			}
			sk.setKey(key);
			// Protected with the passphrase last passed to encryptKey.
			sk.protect(passphraseBuffer.toText());
			sk.encodeTo(binbuf);
		}
		PgpUtil.writeFile(path, binbuf.getBytes(), binbuf.length());
	}

	//===================================================================
	private void decryptV3Key(String passphrase)
	{
		// Version 3 is handled only for algorithm id 1.
		if(getAlgorithm() != 1)
			throw new ProtocolException(109, "Version 3 key packet only support RSA public-key algorithm.");
		try{
			//Decrypt secret data
			TextBuffer IV = new TextBuffer();
			TextBuffer encryptMPIs = new TextBuffer();
			TextBuffer checksum = new TextBuffer();
			// Layout: one block of IV, the MPI area, then a 2-byte checksum; e.g. 100 bytes with
			// an 8-byte block give 8 IV bytes, 90 MPI bytes and 2 checksum bytes.
			IV.set(encryptedData.getBytes(), PgpUtil.getBlockSizeBits(getSymmetricAlgorithm()) / 8);
			encryptMPIs.set(encryptedData.bytesFrom(IV.length()),
					encryptedData.length() - IV.length() - 2/*checksum size*/);
			checksum.set(encryptedData.bytesFrom(IV.length()+encryptMPIs.length()), 2);
			
			AbstractPacket webNode = new AbstractPacket();
			webNode.setInput(encryptMPIs.getBytes(), encryptMPIs.length());
			TextBuffer nodeBuf1 = new TextBuffer();
			TextBuffer nodeBuf2 = new TextBuffer();
			TextBuffer nodeBuf3 = new TextBuffer();
			TextBuffer nodeBuf4 = new TextBuffer();
			TextBuffer nodeBuf = new TextBuffer();
			// Splits the MPI area into the d, p, q and u ciphertexts, in that order.
			webNode.readMpiValue(nodeBuf1, false);
			webNode.readMpiValue(nodeBuf2, false);
			webNode.readMpiValue(nodeBuf3, false);
			webNode.readMpiValue(nodeBuf4, false);
			{
				BinaryBuffer puzzle = new BinaryBuffer();
				TextBuffer keyBuf = new TextBuffer();
				PgpUtil.appendStringBytes(keyBuf, passphrase);
				// The key is the createHash(1) digest of the passphrase, with no S2K spec.
				CryptoFacade cryptoPassphrase = PgpUtil.createHash(1);
				PgpUtil.updateHash(cryptoPassphrase, keyBuf.getBytes(), keyBuf.length());
				PgpUtil.finishHashBinary(cryptoPassphrase, puzzle);
				CryptoFacade crypto = PgpUtil.createCipher(getSymmetricAlgorithm(),
						puzzle.getBytes(), IV.getBytes(), true, 4, 1);
				nodeBuf.clear();
				nodeBuf.setBytes(crypto.cipherDecrypt(nodeBuf1.getBytes(), 0, nodeBuf1.length(), true));
				// Each MPI uses a fresh cipher whose IV is the last block of the previous MPI's
				// ciphertext, mirroring encryptV3Key; the next IV is taken before assign replaces
				// the ciphertext with plaintext.
				IV.set(nodeBuf1.bytesFrom(nodeBuf1.length() - IV.length()), IV.length());
				nodeBuf1.assign(nodeBuf);

				crypto = PgpUtil.createCipher(getSymmetricAlgorithm(),
						puzzle.getBytes(), IV.getBytes(), true, 4, 1);
				nodeBuf.clear();
				nodeBuf.setBytes(crypto.cipherDecrypt(nodeBuf2.getBytes(), 0, nodeBuf2.length(), true));
				IV.set(nodeBuf2.bytesFrom(nodeBuf2.length() - IV.length()), IV.length());
				nodeBuf2.assign(nodeBuf);

				crypto = PgpUtil.createCipher(getSymmetricAlgorithm(),
						puzzle.getBytes(), IV.getBytes(), true, 4, 1);
				nodeBuf.clear();
				nodeBuf.setBytes(crypto.cipherDecrypt(nodeBuf3.getBytes(), 0, nodeBuf3.length(), true));
				IV.set(nodeBuf3.bytesFrom(nodeBuf3.length() - IV.length()), IV.length());
				nodeBuf3.assign(nodeBuf);

				crypto = PgpUtil.createCipher(getSymmetricAlgorithm(),
						puzzle.getBytes(), IV.getBytes(), true, 4, 1);
				nodeBuf.clear();
				nodeBuf.setBytes(crypto.cipherDecrypt(nodeBuf4.getBytes(), 0, nodeBuf4.length(), true));
				// The last MPI needs no next IV.
				nodeBuf4.assign(nodeBuf);
			}
			
			// The plaintext MPIs are serialized again so the checksum covers the same bytes
			// encryptV3Key summed.
			encryptMPIs.clear();
			writeMpi(encryptMPIs, nodeBuf1.getBytes(), nodeBuf1.length());
			writeMpi(encryptMPIs, nodeBuf2.getBytes(), nodeBuf2.length());
			writeMpi(encryptMPIs, nodeBuf3.getBytes(), nodeBuf3.length());
			writeMpi(encryptMPIs, nodeBuf4.getBytes(), nodeBuf4.length());

			TextBuffer tmpBuf = new TextBuffer();
			PgpUtil.appendChecksum(encryptMPIs.getBytes(), encryptMPIs.length(), tmpBuf);
			boolean same = checksum.equalsBytes(tmpBuf.getBytes(), tmpBuf.length());
			if(same == false){
				// Accept a checksum mismatch only if the decrypted private exponent passes an RSA round trip
				if(nodeBuf1.length()%8 != 0 && verifyEncryption(nodeBuf1.getBytes())){
					// On a tolerated mismatch p, q and u are discarded and only d is kept; e.g. a
					// 127-byte d can pass the check, but a 128-byte d always ends in error 122.
					nodeBuf2.clear();
					nodeBuf3.clear();
					nodeBuf4.clear();
				}
				else
					throw new ProtocolException(122, PgpUtil.getErrorMessage(122));
			}

			// Fields are written only after the checksum test, so a failed decrypt leaves the
			// previous values in place.
			prime.assign(nodeBuf2);
			subgroupOrder.assign(nodeBuf3);
			secretU.assign(nodeBuf4);
			secretD.assign(nodeBuf1);
		}
		catch(Exception e){
			throw new ProtocolException(e, 122, PgpUtil.getErrorMessage(122));
		}
	}

	private void setKeyRingPassphrase(String passphrase)
	{
		keyRing.protect(passphrase);
	}

	private void loadKeyRingEntry(String passphrase, boolean writeMode)
	{
		// After unlocking, each key type fills a new key object, RSA and DSA keys are validated,
		// and loadKey rewrites the secret fields and algorithm id from it.
		keyRing.unlock(passphrase);
		int keyRingType = keyRing.getKeyType();
		if(keyRingType == 1/*RSA*/){
			CryptoKey rsa = new CryptoKey();
			keyRing.setRsaKey(rsa);
			try {
				CryptoUtils.validateRsaKey(rsa);
			} catch (CryptoException e) {
				throw new ProtocolException(e);
			}
			loadKey(rsa);
		}
		else if(keyRingType == 2/*DSA*/){
			DsaKey dsa = new DsaKey();
			keyRing.setDsaKey(dsa);
			try {
				CryptoUtils.validateDsaKey(dsa);
			} catch (CryptoException e) {
				throw new ProtocolException(e);
			}
			loadKey(dsa);
		}
		else if(keyRingType == 3/*ECC*/){
			// Read before loadKey resets the id from the curve; an existing 18 or 19 is put back
			// afterwards, so that choice survives.
			byte algorithm = getAlgorithm();
			AsymmetricKey ecc = new AsymmetricKey();
			keyRing.setEccKey(ecc);
			loadKey(ecc);
			if(algorithm == 18 ||
					algorithm == 19)
				setAlgorithm(algorithm);
		}
		else if(keyRingType == 4/*ElGamal*/){
			if(SettingsBase.useFipsCompliantApi)
				throw new ProtocolException(109, "ElGamal is not a FIPS compliant algorithm.");
			ElGamalPublicKeyData elg = new ElGamalPublicKeyData();
			keyRing.setElgKey(elg);
			loadKey(elg);
		}
		// Write mode re-encrypts the reloaded fields into encryptedData, as updateKeyRing needs;
		// key types other than 1 to 4 load nothing but still reach this step.
		if(writeMode == true)
			encryptSecretData(passphrase);
	}

	private boolean verifyEncryption(byte[] p)
	{
		// Builds an RSA key from the candidate d and this packet's exponent and modulus, and
		// returns true only if a fixed text survives encrypt then decrypt; a CryptoException
		// counts as failure.
		try{
			CryptoFacade crypto = new CryptoFacade();
			CryptoKey key = new CryptoKey();
			key.privateExponent = p;
			key.publicExponent = getExponent();
			key.modulus = getModulus();
			crypto.initRsaKey(key);

			TextBuffer digiData = new TextBuffer();
			digiData.setText("Hello Kitty");
			return digiData.equalsRaw(crypto.rsaDecrypt(crypto.rsaEncrypt(digiData.getBytes())));
		}
		catch(CryptoException e){
			return false;
		}
	}

	private void encryptV3Key(String passphrase)
	{
		if(getAlgorithm() != 1)
			throw new ProtocolException(109, "Version 3 key packet only support RSA public-key algorithm.");
		// The S2K usage byte is set to the symmetric algorithm id, which is the form readBody
		// reads back as a non-S2K usage.
		checkVersion(getSymmetricAlgorithm());
		try{
			// Same key as decryptV3Key uses: the createHash(1) digest of the passphrase.
			BinaryBuffer oldKeyAlg = new BinaryBuffer();
			TextBuffer keyTxt = new TextBuffer();
			PgpUtil.appendStringBytes(keyTxt, passphrase);
			CryptoFacade oldKeyCrypto = PgpUtil.createHash(1);
			PgpUtil.updateHash(oldKeyCrypto, keyTxt.getBytes(), keyTxt.length());
			PgpUtil.finishHashBinary(oldKeyCrypto, oldKeyAlg);
			//Encrypt secret data
			TextBuffer IV = new TextBuffer();
			TextBuffer encryptMPIs = new TextBuffer();
			PgpUtil.generateIv(IV, PgpUtil.getBlockSizeBits(getSymmetricAlgorithm())/8/*MAX_BLOCK_BYTES*/);
			CryptoFacade cipher = PgpUtil.createCipher(getSymmetricAlgorithm(),
				oldKeyAlg.getBytes(), IV.getBytes(), false, 4, 1);

			TextBuffer nodeBuf1 = new TextBuffer();
			nodeBuf1.setBytes(cipher.cipherEncrypt(getSecretD(), 0,
					getSecretDLength(), true));
			// encryptMPIs briefly holds the next IV, the last block of the ciphertext just
			// produced, chaining each MPI to the one before.
			encryptMPIs.set(nodeBuf1.bytesFrom(nodeBuf1.length() - IV.length()), IV.length());

			TextBuffer nodeBuf2 = new TextBuffer();
			cipher = PgpUtil.createCipher(getSymmetricAlgorithm(),
				oldKeyAlg.getBytes(), encryptMPIs.getBytes(), false, 4, 1);
			nodeBuf2.setBytes(cipher.cipherEncrypt(getPrime(), 0,
					getPrimeLength(), true));
			encryptMPIs.set(nodeBuf2.bytesFrom(nodeBuf2.length() - IV.length()), IV.length());

			TextBuffer nodeBuf3 = new TextBuffer();
			cipher = PgpUtil.createCipher(getSymmetricAlgorithm(),
				oldKeyAlg.getBytes(), encryptMPIs.getBytes(), false, 4, 1);
			nodeBuf3.setBytes(cipher.cipherEncrypt(getSubgroupOrder(), 0,
					getSubgroupOrderLength(), true));
			encryptMPIs.set(nodeBuf3.bytesFrom(nodeBuf3.length() - IV.length()), IV.length());
			
			TextBuffer nodeBuf4 = new TextBuffer();
			cipher = PgpUtil.createCipher(getSymmetricAlgorithm(),
				oldKeyAlg.getBytes(), encryptMPIs.getBytes(), false, 4, 1);
			nodeBuf4.setBytes(cipher.cipherEncrypt(getSecretU(), 0,
					getSecretULength(), true));
			
			// Final layout: IV, then for d, p, q and u the plaintext MPI header followed by its
			// ciphertext, then a checksum over the plaintext MPIs, which is what decryptV3Key
			// splits.
			encryptedData.clear();
			encryptedData.appendBytes(IV.getBytes(), IV.length());
			writeMpiHeader(encryptedData, getSecretD(), getSecretDLength());
			encryptedData.appendBytes(nodeBuf1.getBytes(), nodeBuf1.length());
			writeMpiHeader(encryptedData, getPrime(), getPrimeLength());
			encryptedData.appendBytes(nodeBuf2.getBytes(), nodeBuf2.length());
			writeMpiHeader(encryptedData, getSubgroupOrder(), getSubgroupOrderLength());
			encryptedData.appendBytes(nodeBuf3.getBytes(), nodeBuf3.length());
			writeMpiHeader(encryptedData, getSecretU(), getSecretULength());
			encryptedData.appendBytes(nodeBuf4.getBytes(), nodeBuf4.length());
			
			TextBuffer tmpBuf = new TextBuffer();
			writeMpi(tmpBuf, getSecretD(), getSecretDLength());
			writeMpi(tmpBuf, getPrime(), getPrimeLength());
			writeMpi(tmpBuf, getSubgroupOrder(), getSubgroupOrderLength());
			writeMpi(tmpBuf, getSecretU(), getSecretULength());
			PgpUtil.appendChecksum(tmpBuf.getBytes(), tmpBuf.length(), encryptedData);
			markModified();
		}
		catch (Exception e) {
			throw new ProtocolException(e, 123, PgpUtil.getErrorMessage(123));
		}
	}
	//===================================================================
	private void checkVersion2(int version)
	{
		// Only versions 3 and 4 pass; any other version fails with error 108 naming it.
		if(version != 3 && version != 4){
			TextBuffer msg = new TextBuffer();
			msg.setText("Do not support version ");
			msg.appendInt(version);
			msg.append(" secret key or secret-subkey packet");
			throw new ProtocolException(108, msg.toText());
		}
	}

	private boolean isPQSwapped()
	{
		// Both buffers are read as unsigned big-endian integers, so an empty buffer counts as 0.
		BigInteger bigP = new BigInteger(1, prime.getBytes());
		BigInteger bigQ = new BigInteger(1, subgroupOrder.getBytes());
		return (bigP.compareTo(bigQ) < 0);
	}

	private void computeModInverse(TextBuffer buf1, TextBuffer buf2, TextBuffer output)
	{
		// Returns buf1^-1 mod buf2 as unsigned bytes; BigInteger throws ArithmeticException if
		// buf2 is zero or the inverse does not exist.
		BigInteger biggerValueP = new BigInteger(1, buf1.getBytes());
		BigInteger biggerValueQ = new BigInteger(1, buf2.getBytes());
		biggerValueP = biggerValueP.modInverse(biggerValueQ);
		output.setBytes(PgpUtil.toUnsignedBytes(biggerValueP));
	}

	//===================================================================
	/**
	 * Encodes the body.
	 */
	@Override
	protected void writeBody(TextBuffer binBuf)
			throws ProtocolException
	{
		super.writeBody(binBuf);
		// Taken after the public fields so getBodyLength reports where the secret part begins.
		dataLength = binBuf.length();
		// Usage 0 writes only the usage byte; 0xFE/0xFF add the algorithm byte and S2K spec; any
		// other usage writes just the algorithm id, which readBody reads back as both usage and
		// algorithm.
		if(s2kUsage == 0/*Unencrypted*/)
			writeInt(binBuf, s2kUsage, 1);
		else if(s2kUsage == 0xFE ||
				s2kUsage == 0xFF){
			writeInt(binBuf, s2kUsage, 1);
			writeInt(binBuf, symmetricAlgorithm, 1);
			writeS2k(binBuf, s2k);
		}
		else
			writeInt(binBuf, symmetricAlgorithm, 1);
		// With no protected block this fails with 113 unless the packet is key-ring backed, in
		// which case only the header fields are written.
		if(encryptedData.length() <= 0 &&
			hasKeyRing() == false)
			throw new ProtocolException(113, PgpUtil.getErrorMessage(113));
		binBuf.appendBytes(encryptedData.getBytes(), encryptedData.length());
	}
	/**
	 * Decodes the body.
	 */
	@Override
	protected void readBody()
			throws ProtocolException
	{
		super.readBody();
		dataLength = getPosition();
		s2kUsage = readInt(1);
		if(s2kUsage == 0/*Unencrypted*/)
			symmetricAlgorithm = 0;
		else if(s2kUsage == 0xFE ||
				s2kUsage == 0xFF){
			symmetricAlgorithm = readInt(1);
			readS2k(s2k);
		}
		else
			symmetricAlgorithm = s2kUsage;
		encryptedData.clear();
		// Nothing is decrypted here; the secret fields stay as they are until decryptKey runs.
		readBytes(encryptedData, -1);
	}
	//===================================================================
	private boolean hasKeyRing()
	{
		return keyRing != null;
	}
	//===================================================================
	/**
	 * Returns the string of properties.
	 */
	@Override
	public String toString()
	{
		// super.toString fills the inherited description buffer; its return value is dropped and
		// the secret-key lines are appended to that buffer.
		super.toString();
		description.append("\r\n\tS2K Usage: ");
		description.appendInt(getS2kUsage());
		description.append("\r\n\tSecret-Key Encryption: ");
		
		if(getS2kUsage() == 0/*Unencrypted*/)
			description.append("Unencrypted");
		else if(getS2kUsage() == 0xFE ||
				getS2kUsage() == 0xFF){
			description.append("\r\n\t\tSymmetric Alg: ");
			description.append(PgpUtil.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
			description.append("\r\n\t\tS2K: ");
			description.append(s2k.toString());
		}
		else{
			description.append("\r\n\t\tSymmetric Alg: ");
			description.append(PgpUtil.getSymmetricAlgorithmName(getSymmetricAlgorithm()));
		}

		// Only a non-empty d or x selects the decoded view; a packet holding only sk, or still
		// encrypted, prints the encrypted-data length instead.
		if(getSecretDLength() > 0 ||
				getSecretXLength() > 0)
			switch(getAlgorithm())
			{
				case 1:
				case 2:
				case 3:	{
					description.append("\r\n\td: ");
					PgpUtil.appendHex(getSecretD(), getSecretDLength(), description);
					description.append("\r\n\tp: ");
					PgpUtil.appendHex(getPrime(), getPrimeLength(), description);
					description.append("\r\n\tq: ");
					PgpUtil.appendHex(getSubgroupOrder(), getSubgroupOrderLength(), description);
					description.append("\r\n\tu: ");
					PgpUtil.appendHex(getSecretU(), getSecretULength(), description);
					break;
				}
				case 16:       // fall thru to DSA
				case 17 : {
					description.append("\r\n\tx: ");
					PgpUtil.appendHex(getSecretX(), getSecretXLength(), description);
					break;
				}
				case 18:
				case 19:
				case 22: {
					description.append("\r\n\tsk: ");
					PgpUtil.appendHex(getSecretSk(), getSecretSkLength(), description);
					break;
				}
				default: {
					description.append("\r\n\tUnsupported public-key algorithm");
				}
			}
		else
		{
			description.append("\r\n\t[Encrypted Data] len: ");
			description.appendInt(encryptedData.length());
		}
		
		return description.toText();
	}
	/**
	 * Copies the values of another packet into this one.
	 */
	@Override
	public void copyFrom(PublicKeyPacket other)
	{
		super.copyFrom(other);
		// Secret fields come only from tag 7 or 5 packets, which are cast to SecretKeyPacket; for
		// other tags only the public part is copied and these fields keep their values.
		if(other.getPacketTag() == 7 ||
				other.getPacketTag() == 5){
			SecretKeyPacket skp = (SecretKeyPacket)other;
			symmetricAlgorithm = skp.symmetricAlgorithm;
			s2kUsage = skp.s2kUsage;
			s2k.copyFrom(skp.s2k);
			encryptedData.assign(skp.encryptedData);
			secretD.assign(skp.secretD);
			secretU.assign(skp.secretU);
			secretX.assign(skp.secretX);
			secretSk.assign(skp.secretSk);
			dataLength = skp.dataLength;

			// The source's key ring is copied into a new PgpSecretKey rather than shared, and
			// cleared when the source has none.
			if(skp.keyRing != null){
				keyRing = new PgpSecretKey();
				keyRing.copyFrom(skp.keyRing);
			}
			else
				keyRing = null;
		}
	}
}
