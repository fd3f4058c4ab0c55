/*
 * Holds constant byte tables for other code in the package: eight code tables and nine identifier
 * tables, three to ten bytes each. The class has no methods, so whatever the bytes mean comes from
 * the code that reads them.
 */
package JalraTor;

class ByteTables {
	
	/**
	 * Entries are read by position, so reordering or resizing a table changes what its readers
	 * see.
	 */
	public static final byte[] CODE_TABLE_A = new byte[] {
	    (byte) 0x02, (byte) 0x08, (byte) 0x09, (byte) 0x0a, (byte) 0x0b, (byte) 0x01, (byte) 0x03 
	};
	
	public static final byte[] CODE_TABLE_B = new byte[] {
	    (byte) 0x08, (byte) 0x09, (byte) 0x0a, (byte) 0x02, (byte) 0x0b  
	};
	
	public static final byte[] CODE_TABLE_C = new byte[] {
	    (byte) 0x01, (byte) 0x10, (byte) 0x11, (byte) 0x13, (byte) 0x16    
	};
	
	public static final byte[] CODE_TABLE_D = new byte[] {
	    (byte) 0x01, (byte) 0x11, (byte) 0x13
	};
	
	public static final byte[] CODE_TABLE_E = new byte[] {
	    (byte) 0x03, (byte) 0x02, (byte) 0x09, (byte) 0x08, (byte) 0x07, (byte) 0x04, (byte) 0x0a, (byte) 0x01
	};
	
	public static final byte[] CODE_TABLE_F = new byte[] {
	    (byte) 0x09, (byte) 0x08, (byte) 0x07    
	};
	
	public static final byte[] CODE_TABLE_G = new byte[] {
	    (byte) 0x02, (byte) 0x09, (byte) 0x08, (byte) 0x07   
	};
	
	public static final byte[] CODE_TABLE_H = new byte[] {
	    (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x00   
	};
	
	
	
	//OID Curves
	public static final byte[] OID_CURVE_A = new byte[] { 
	    (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0xCE, (byte) 0x3D, (byte) 0x03, (byte) 0x01, (byte) 0x07	   //prime256v1
	};
	
	/**
	 * OID_CODE_34, OID_CODE_35 and OID_CODE_10 share their first four bytes and differ only in the
	 * last.
	 */
	public static final byte[] OID_CODE_34 = new byte[] {  
	    (byte) 0x2B, (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x22   //secp384r1
	};
	
	public static final byte[] OID_CODE_35 = new byte[] {
	    (byte) 0x2B, (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x23   // secp521r1
	};
	
	public static final byte[] OID_CODE_10 = new byte[] { 
	    (byte) 0x2B, (byte) 0x81, (byte) 0x04, (byte) 0x00, (byte) 0x0A   // secp256k1
	};
	
	public static final byte[] OID_CODE_M = new byte[] {
	    (byte) 0x2B, (byte) 0x06, (byte) 0x01, (byte) 0x04, (byte) 0x01, (byte) 0xDA, (byte) 0x47, (byte) 0x0F, (byte) 0x01  // Ed25519
	};
	
	public static final byte[] OID_CODE_N = new byte[] {  
	    (byte) 0x2B, (byte) 0x06, (byte) 0x01, (byte) 0x04, (byte) 0x01, (byte) 0x97, (byte) 0x55, (byte) 0x01, (byte) 0x05, (byte) 0x01   // Curve25519
	};
	
	/**
	 * This table and the two after it share their first eight bytes and differ only in the ninth.
	 */
	public static final byte[] OID_CODE_O = new byte[] {  
	    (byte) 0x2B, (byte) 0x24, (byte) 0x03, (byte) 0x03, (byte) 0x02, (byte) 0x08, (byte) 0x01, (byte) 0x01, (byte) 0x07   //  brainpoolP256r1
	};
	
	public static final byte[] OID_CODE_P = new byte[] {  
	    (byte) 0x2B, (byte) 0x24, (byte) 0x03, (byte) 0x03, (byte) 0x02, (byte) 0x08, (byte) 0x01, (byte) 0x01, (byte) 0x0B   //  brainpoolP384r1
	};
	
	public static final byte[] OID_CODE_Q = new byte[] {  
	    (byte) 0x2B, (byte) 0x24, (byte) 0x03, (byte) 0x03, (byte) 0x02, (byte) 0x08, (byte) 0x01, (byte) 0x01, (byte) 0x0D   //  brainpoolP512r1
	};
     
}
