/*
 * Maps SSH cipher and MAC algorithm names to sizes in bytes. Ciphers are matched by exact name,
 * while MACs are matched by name prefix. Any unrecognised name throws DriverException2 with code
 * 1005 and a message that includes the name; a null name fails on the first method call.
 */
package JalraTor;

public class SshAlgorithms {
	
	public static int getBlockSize(String cipher) throws DriverException2 {
		if (cipher.equals("aes256-cbc") ||
			cipher.equals("aes256-ctr") ||
			cipher.equals("aes192-cbc") ||
			cipher.equals("aes192-ctr") ||
			cipher.equals("aes128-cbc") ||
			cipher.equals("aes128-ctr")) {
			return 16;
		}
		else if (cipher.equals("3des-cbc") ||
				 cipher.equals("3des-ctr")) {
			return 8;
		}
		else if (cipher.equals("cast128-cbc")) {
			return 8;
		}		
		else if (cipher.equals("blowfish-cbc")) {
			return 8;
		}
		else if (cipher.equals("arcfour") ||
				 cipher.equals("arcfour128") ||
				 cipher.equals("arcfour256")) {
			// The arcfour stream ciphers report a block size of 0.
			return 0;
		}
		else if (cipher.equals("aes128-gcm@openssh.com") ||
				 cipher.equals("aes256-gcm@openssh.com")) { 
			// The GCM ciphers return their 16-byte AES block.
			return 16;
		}
		else if (cipher.equals("chacha20-poly1305@openssh.com")) {
			// chacha20-poly1305 reports 8 as its block size.
			return 8;
		}
		else {
			String msg = "Cipher algorithm \"" + cipher + "\" not supported.";
			throw new DriverException2(1005, msg);
		}
	}

	public static int getKeyLength(String cipher) throws DriverException2 {
		if (cipher.equals("aes256-cbc") ||
			cipher.equals("aes256-ctr") ||
			cipher.equals("aes256-gcm@openssh.com")) {
			return 32;
		}
		else if (cipher.equals("aes192-cbc") ||
				 cipher.equals("aes192-ctr")) {
			return 24;
		}
		else if (cipher.equals("aes128-cbc") ||
				 cipher.equals("aes128-ctr") ||
				 cipher.equals("aes128-gcm@openssh.com")) {
			return 16;
		}
		else if (cipher.equals("3des-cbc") ||
				 cipher.equals("3des-ctr")) {
			return 24;
		}
		else if (cipher.equals("cast128-cbc")) {
			return 16;
		}		
		else if (cipher.equals("blowfish-cbc")) {
			return 16;
		}
		else if (cipher.equals("arcfour") ||
				 cipher.equals("arcfour128")) {
			return 16;
		}
		else if (cipher.equals("arcfour256")) {
			return 32;
		}
		else if (cipher.equals("chacha20-poly1305@openssh.com")) {
			// chacha20-poly1305 takes 64 bytes of key material, twice the 32 returned for aes256.
			return 64;
		}
		else {
			String msg = "Cipher algorithm \"" + cipher + "\" not supported.";
			throw new DriverException2(1005, msg);
		}
	}

	public static int getMacLength(String algorithm, boolean withEtm) throws DriverException2 {
		if (algorithm.startsWith("hmac-sha1")) {
			if (withEtm)
				return 20;
			else
				return 20;
		}
		else if (algorithm.startsWith("hmac-md5"))
			return 16;
		else if (algorithm.startsWith("hmac-sha2-256"))
			return 32;
		else if (algorithm.startsWith("hmac-sha2-512"))
			return 64;
		else if (algorithm.startsWith("hmac-ripemd160"))
			return 20;
		else if (algorithm.startsWith("umac-"))
			return 16;
		else {
			String msg = "HMAC algorithm \"" + algorithm + "\" not supported.";
			throw new DriverException2(1005, msg);
		}
	}
}
