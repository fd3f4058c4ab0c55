/*
 * Sets up a symmetric cipher from an algorithm name, a key, an IV and an options string. The
 * lower-cased name selects an engine instance, and the options then tune that engine. Next come
 * the key, the IV, the feedback size, the mode and the padding, and only after all of them is an
 * encryptor or decryptor created. Tweak settings from the options are applied last, to the created
 * cipher rather than to the engine.
 */
package JalraTor;

public class CipherInitializer extends AbstractCipherStream {
    /**
     * Create a symmetric key algorithm instance using the given parameters.
     *
     * @param encType       Encryption type.
     * @param key            Key.
     * @param iv             Initialization vector.
     * @param encrypt        Whether to encrypt or decrypt.
     * @param bitWidth       Bit width.
     * @param padding        Padding.
     * @param options        Encryption options.
     */
    @Override
    public void initialize(String encType, byte[] key, byte[] iv, boolean encrypt, int bitWidth, int padding, String options) throws CryptoException {
        // Names are matched without regard to case, so "AES" and "aes" pick the same engine; an
        // unknown name throws CryptoException before any option is read.
        String e = encType.toLowerCase();

        if (e.equals("aes")) {
            this.engine = new BlockCipher5();
        } else if (e.equals("3des") || e.equals("tripledes")) {
            this.engine = new TripleDesCipher();
        } else if (e.equals("des")) {
            this.engine = new DesCipherFactory();
        } else if (e.equals("rc2")) {
            this.engine = new Rc2Cipher();
        } else if (e.equals("cast5") || e.equals("cast128")) {
            this.engine = new Cast5Cipher();
        } else if (e.equals("blowfish")) {
            this.engine = new CipherEngine2();
        } else if (e.equals("twofish")) {
            this.engine = new TwofishCipher();
        } else if (e.equals("idea")) {
            this.engine = new IdeaCipher();
        } else if (e.equals("rc4") || e.equals("arcfour")) {
            this.engine = new CipherAlgorithm("RC4", null);
        } else if (e.equals("tea")) {
            this.engine = new TeaCipher();
        } else if (e.equals("xtea") || e.equals("blocktea")) {
            this.engine = new XteaCipher();
        } else if (e.equals("xxtea") || e.equals("correctedblocktea")) {
            this.engine = new XxteaCipher();
        } else if (e.equals("rijndael")) {
            this.engine = new RijndaelCipher();
        } else if (e.equals("aes-gcm")) {
            this.engine = new AesGcmCipherFactory();
        } else if (e.equals("aes-ccm")) {
            this.engine = new CcmCipher();
        } else if (e.equals("aes-ocb")) {
            this.engine = new GaloisCipher();
        } else if (e.equals("chacha20")) {
            this.engine = new ChaCha20Cipher();
        } else if (e.equals("chacha20-poly1305")) {
            this.engine = new ChaCha20Poly1305Cipher();
        } else if (e.equals("salsa20")) {
            this.engine = new Salsa20CipherFactory();
        } else {
            throw new CryptoException("Could not create symmetric algorithm: \"" + encType + "\" not supported.");
        }

        // Zero means the option was not given: each of these values is applied only when an option
        // sets it above zero.
        int feedbackSize = 0;
        long dataUnitNumber = 0;
        int dataUnitLength = 0;

        // options must not be null; it is a comma-separated list of key=value pairs, for example
        // "BlockSize=16,FeedbackSize=8", and keys are matched without regard to case.
        if (options.length() > 0) {
            String[] opts = StringUtils3.split(options, ",");
            for (int i = 0; i < opts.length; i++) {
                String[] optionsPair = StringUtils3.split(opts[i], "=");
                // An entry that does not split into exactly two parts, such as "TeaRounds" or
                // "a=b=c", is skipped silently.
                if (optionsPair.length == 2) {
                    TextBuffer key2 = new TextBuffer();
                    TextBuffer value = new TextBuffer();

                    key2.setText(optionsPair[0]);
                    value.setText(optionsPair[1]);
                    if (key2.equalsIgnoreCase("AESXTSInitialTweak")) {
                        dataUnitNumber = value.toLong();
                    } else if (key2.equalsIgnoreCase("AESXTSDataUnitLength")) {
                        dataUnitLength = value.toInt();
                    } else if (key2.equalsIgnoreCase("ChaChaInitialCounter")) {
                        // An option that does not fit the chosen engine, such as
                        // ChaChaInitialCounter with "aes", is ignored rather than rejected.
                        if (this.engine instanceof ChaCha20Cipher) {
                            ((ChaCha20Cipher) this.engine).setInitialCounter(value.toLong());
                        } else if (this.engine instanceof ChaCha20Poly1305Cipher) {
                            ((ChaCha20Poly1305Cipher) this.engine).setInitialCounter(value.toLong());
                        }
                    } else if (key2.equalsIgnoreCase("Salsa20Algorithm")) {
                        if (this.engine instanceof Salsa20CipherFactory) {
                            ((Salsa20CipherFactory) this.engine).setVariant(value.toInt());
                        }
                    } else if (key2.equalsIgnoreCase("SalsaRounds")) {
                        if (this.engine instanceof Salsa20CipherFactory) {
                            ((Salsa20CipherFactory) this.engine).setRounds(value.toInt());
                        }
                    } else if (key2.equalsIgnoreCase("TeaRounds")) {
                        if (this.engine instanceof TeaCipher) {
                            ((TeaCipher) this.engine).setRounds(value.toInt());
                        } else if (this.engine instanceof XteaCipher) {
                            ((XteaCipher) this.engine).setRounds(value.toInt());
                        }
                    } else if (key2.equalsIgnoreCase("XTEAAlgorithm")) {
                        if (this.engine instanceof XteaCipher) {
                            ((XteaCipher) this.engine).setAlgorithm(value.toInt());
                        }
                    } else if (key2.equalsIgnoreCase("BlockSize")) {
                        // BlockSize is applied during parsing, so it is in place before the key
                        // and IV are set below.
                        this.engine.setBlockSize(value.toInt());
                    } else if (key2.equalsIgnoreCase("FeedbackSize")) {
                        feedbackSize = value.toInt();
                    }
                }
            }
        }

        ((SymmetricCipher) this.engine).setKey(key);
        // The key has just been set for every engine; an empty iv leaves the engine's IV unset.
        if (iv.length > 0) {
            ((SymmetricCipher) this.engine).setIv(iv);
        }
        if (feedbackSize > 0) {
            this.engine.setFeedbackSize(feedbackSize);
        }
        // bitWidth is passed to setMode and, like padding, is applied only when positive, so 0
        // keeps the engine's default.
        if (bitWidth > 0) {
            this.engine.setMode(bitWidth);
        }

        if (padding > 0) {
            this.engine.setPadding(padding);
        }

        this.forEncryption = encrypt;
        // The direction decides whether createEncryptor or createDecryptor builds the cipher, and
        // it is also kept in forEncryption.
        if (this.forEncryption) {
            this.cipher = this.engine.createEncryptor();
        } else {
            this.cipher = this.engine.createDecryptor();
        }

        // AESXTSInitialTweak and AESXTSDataUnitLength take effect only when the created cipher is
        // a TweakableCipher; for example, "AESXTSDataUnitLength=512" sets a data unit length of
        // 512, and any other cipher ignores both options.
        if (this.cipher instanceof TweakableCipher) {
            if (dataUnitNumber > 0) {
                ((TweakableCipher) this.cipher).setInitialTweak(dataUnitNumber);
            }
            if (dataUnitLength > 0) {
                ((TweakableCipher) this.cipher).setDataUnitLength(dataUnitLength);
            }
        }
    }
}
