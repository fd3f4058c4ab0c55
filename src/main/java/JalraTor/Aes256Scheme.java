package JalraTor;

class Aes256Scheme extends CipherScheme {
    public static final String ALGORITHM = "AES256";
    private final CipherBase cipher = new CipherBase();
    private final byte[] iv;
    private final byte[] key;

    @Override // JalraTor.CipherScheme
    public void clearKey() {
    }

    private Aes256Scheme(byte[] key, byte[] iv) throws Exception {
        this.cipher.setMode(1);
        this.key = key;
        this.iv = iv;
    }

    public static Aes256Scheme fromKeyMaterial(String key) throws Exception {
        byte[] keyBytes = CipherScheme.toBytesPadded(key, 48);
        byte[] cipherKey = new byte[32];
        byte[] vector = new byte[16];
        System.arraycopy(keyBytes, 0, cipherKey, 0, cipherKey.length);
        System.arraycopy(keyBytes, cipherKey.length, vector, 0, vector.length);
        return new Aes256Scheme(cipherKey, vector);
    }

    @Override // JalraTor.CipherScheme
    public String getScheme() {
        return ALGORITHM;
    }

    @Override // JalraTor.CipherScheme
    public String encrypt(String data) throws Exception {
        byte[] dataBytes = StringUtils3.getBytes(data, "utf-8");
        this.cipher.setKey(this.key);
        this.cipher.setIv(this.iv);
        this.cipher.setInput(dataBytes);
        this.cipher.encryptData();
        return StringUtils3.encodeBase64(this.cipher.getOutput());
    }

    @Override // JalraTor.CipherScheme
    public String decrypt(String data) throws Exception {
        byte[] cipherText = StringUtils3.decodeBase64(data);
        this.cipher.setKey(this.key);
        this.cipher.setIv(this.iv);
        this.cipher.setInput(cipherText);
        this.cipher.decryptData();
        return StringUtils3.bytesToString(this.cipher.getOutput(), "utf-8");
    }
}
