package JalraTor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.c14n.Canonicalizer;

/**
 * WS-Security helpers for SOAP attachments (SwA profile): canonical XML through Apache Santuario,
 * the XML Encryption block ciphers over a whole attachment (the IV first, CBC with ISO 10126
 * padding or GCM with a 128-bit tag) and the MIME headers that a complete-profile attachment
 * encrypts with its content.
 */
class WsseXmlUtil {
	private static final SecureRandom RANDOM = new SecureRandom();

	private WsseXmlUtil() {
	}

	public static void copy(InputStream in, ByteQueue out) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		while ((count = in.read(buffer, 0, buffer.length)) > 0)
			out.append(buffer, 0, count);
	}

	/**
	 * The canonical form of the XML under the algorithm URI; prefixes lists the namespace prefixes
	 * that exclusive canonicalization keeps in any case, separated by spaces.
	 */
	public static String canonicalize(String xml, String prefixes, String algorithm, String encoding) {
		try {
			org.apache.xml.security.Init.init();
			Canonicalizer canonicalizer = Canonicalizer.getInstance(algorithm);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] input = xml.getBytes(encoding == null || encoding.length() == 0 ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(encoding));
			if (prefixes == null || prefixes.trim().length() == 0) {
				canonicalizer.canonicalize(input, out, false);
			}
			else {
				javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				canonicalizer.canonicalizeSubtree(factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(input)),
					prefixes.trim(), out);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (Exception ex) {
			throw new ProtocolException(1224, "Cannot canonicalize the XML: " + ex.getMessage());
		}
	}

	public static void encrypt(InputStream in, OutputStream out, String algorithm, BinaryBuffer key) throws IOException {
		run(true, in, out, algorithm, key);
	}

	public static void decrypt(InputStream in, OutputStream out, String algorithm, BinaryBuffer key) throws IOException {
		run(false, in, out, algorithm, key);
	}

	private static void run(boolean encrypt, InputStream in, OutputStream out, String algorithm, BinaryBuffer key) throws IOException {
		boolean gcm = algorithm.endsWith("-gcm");
		boolean des = algorithm.endsWith("#tripledes-cbc");
		if (!gcm && !des && !algorithm.matches(".*#aes(128|192|256)-cbc"))
			throw new ProtocolException(1224, "Unsupported attachment encryption algorithm: " + algorithm);
		int ivLength = gcm ? 12 : des ? 8 : 16;
		try {
			Cipher cipher = Cipher.getInstance(gcm ? "AES/GCM/NoPadding" : des ? "DESede/CBC/ISO10126Padding" : "AES/CBC/ISO10126Padding");
			byte[] iv = new byte[ivLength];
			if (encrypt) {
				RANDOM.nextBytes(iv);
				out.write(iv);
			}
			else if (in.readNBytes(iv, 0, ivLength) != ivLength) {
				throw new ProtocolException(1224, "The encrypted attachment is shorter than its IV.");
			}
			SecretKeySpec spec = new SecretKeySpec(key.getBytes(), des ? "DESede" : "AES");
			cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, spec,
				gcm ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer, 0, buffer.length)) > 0) {
				byte[] part = cipher.update(buffer, 0, count);
				if (part != null)
					out.write(part);
			}
			out.write(cipher.doFinal());
		}
		catch (GeneralSecurityException ex) {
			throw new ProtocolException(1224, "Cannot " + (encrypt ? "encrypt" : "decrypt") + " the attachment: " + ex.getMessage());
		}
	}

	/**
	 * Sets the attachment's content headers from the header block (ending with a blank line or
	 * not); false when it holds no header.
	 */
	public static boolean parseHeaders(MimeAttachment attachment, byte[] headers, MimeCharsetCodec codec) {
		Vector fields = new Vector();
		String[] error = new String[1];
		HeaderParser.parseInto(fields, new String(headers, StandardCharsets.ISO_8859_1), error);
		if (error[0] != null || fields.isEmpty())
			return false;
		MimePart part = new MimePart();
		part.setHeaders(fields);
		attachment.populateFrom(part);
		return true;
	}
}
