/*
 * Wraps a HashStream engine behind an int-coded algorithm setting (the constants map 0 to SHA1
 * through 22 to SHA512_256) and exposes the engine's data, key, label and output flag as get/set
 * pairs. Every engine call that can throw ProtocolException is caught and rethrown as
 * ChannelException, which must be unchecked since no method declares it. The engine is given this
 * object as its listener, and this object passes messages and progress on to an optional
 * MessageListener2. Inputs are set through update*, setKey* and updateFromStream. finish, hash and
 * hashText then pass the work to the engine's processStream, processBytes and applyConfigProperty.
 */
package JalraTor;

import java.io.InputStream;

public class Digest
implements ProgressListener2 {
    public static final int SHA1 = 0;
    public static final int SHA224 = 1;
    public static final int SHA256 = 2;
    public static final int SHA384 = 3;
    public static final int SHA512 = 4;
    public static final int MD2 = 5;
    public static final int MD4 = 6;
    public static final int MD5 = 7;
    public static final int RIPEMD160 = 8;
    public static final int MD5SHA1 = 9;
    public static final int HMACMD5 = 10;
    public static final int HMACSHA1 = 11;
    public static final int HMACSHA224 = 12;
    public static final int HMACSHA256 = 13;
    public static final int HMACSHA384 = 14;
    public static final int HMACSHA512 = 15;
    public static final int HMACRIPEMD160 = 16;
    public static final int SHA3_224 = 17;
    public static final int SHA3_256 = 18;
    public static final int SHA3_384 = 19;
    public static final int SHA3_512 = 20;
    public static final int SHA512_224 = 21;
    public static final int SHA512_256 = 22;
    /**
     * Single engine that holds every setting, built once in the constructor and used by every
     * method after that.
     */
    private HashStream engine = null;
    /**
     * Optional receiver for forwarded callbacks; while it is null, onMessage and onProgress
     * discard what the engine reports.
     */
    private MessageListener2 listener = null;

    /**
     * No listener is set, and the engine's owner defaults to this object through the
     * three-argument constructor.
     */
    public Digest() {
        this(null);
    }

    public Digest(MessageListener2 listener) {
        this(listener, null);
    }

    /**
     * Sets the engine's defaults: algorithm 2 (SHA256 by the constants above), output flag true,
     * and an empty label, data and key.
     */
    public Digest(MessageListener2 listener, Object owner) {
        this.listener = listener;
        try {
            this.engine = new HashStream(this, owner == null ? this : owner);
            // The closed flag is held true while the default setters run and is cleared
            // afterwards. A ProtocolException from any setter is discarded, and the setters after
            // it are skipped.
            this.engine.closed = true;
            this.engine.validateState(false);
            this.engine.setAlgorithm(2);
            this.engine.setEncodeOutput(true);
            this.engine.setFileName("");
            this.engine.setData(new byte[0]);
            this.engine.setKey(new byte[0]);
        }
        catch (ProtocolException re) {
        }
        this.engine.closed = false;
    }

    public void setListener(MessageListener2 listener) {
        this.listener = listener;
    }

    public int getAlgorithm() {
        return this.engine.getAlgorithm();
    }

    /**
     * Maps the engine's current code to the constant's name, so 13 gives "HMACSHA256". A code
     * outside 0..22 raises a ProtocolException naming the value, which is immediately rethrown as
     * ChannelException.
     */
    public String getAlgorithmName() {
        try {
            int enumValue = this.getAlgorithm();
            switch (enumValue) {
                case 0: {
                    return "SHA1";
                }
                case 1: {
                    return "SHA224";
                }
                case 2: {
                    return "SHA256";
                }
                case 3: {
                    return "SHA384";
                }
                case 4: {
                    return "SHA512";
                }
                case 5: {
                    return "MD2";
                }
                case 6: {
                    return "MD4";
                }
                case 7: {
                    return "MD5";
                }
                case 8: {
                    return "RIPEMD160";
                }
                case 9: {
                    return "MD5SHA1";
                }
                case 10: {
                    return "HMACMD5";
                }
                case 11: {
                    return "HMACSHA1";
                }
                case 12: {
                    return "HMACSHA224";
                }
                case 13: {
                    return "HMACSHA256";
                }
                case 14: {
                    return "HMACSHA384";
                }
                case 15: {
                    return "HMACSHA512";
                }
                case 16: {
                    return "HMACRIPEMD160";
                }
                case 17: {
                    return "SHA3_224";
                }
                case 18: {
                    return "SHA3_256";
                }
                case 19: {
                    return "SHA3_384";
                }
                case 20: {
                    return "SHA3_512";
                }
                case 21: {
                    return "SHA512_224";
                }
                case 22: {
                    return "SHA512_256";
                }
            }
            throw new ProtocolException("The Enum value '" + enumValue + "' is invalid.");
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * The code is passed to the engine without a range check here, so any rejection comes from the
     * engine and surfaces as ChannelException.
     */
    public void setAlgorithm(int algorithm) {
        try {
            this.engine.setAlgorithm(algorithm);
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Case-insensitive inverse of getAlgorithmName, so "sha3_256" selects 18, but the underscore
     * forms must still match exactly. A null or unmatched name raises ChannelException.
     */
    public void setAlgorithmName(String algorithm) {
        try {
            if (algorithm == null) {
                throw new ProtocolException("The Enum string value can't be null.");
            }
            if (algorithm.equalsIgnoreCase("SHA1")) {
                this.setAlgorithm(0);
            } else if (algorithm.equalsIgnoreCase("SHA224")) {
                this.setAlgorithm(1);
            } else if (algorithm.equalsIgnoreCase("SHA256")) {
                this.setAlgorithm(2);
            } else if (algorithm.equalsIgnoreCase("SHA384")) {
                this.setAlgorithm(3);
            } else if (algorithm.equalsIgnoreCase("SHA512")) {
                this.setAlgorithm(4);
            } else if (algorithm.equalsIgnoreCase("MD2")) {
                this.setAlgorithm(5);
            } else if (algorithm.equalsIgnoreCase("MD4")) {
                this.setAlgorithm(6);
            } else if (algorithm.equalsIgnoreCase("MD5")) {
                this.setAlgorithm(7);
            } else if (algorithm.equalsIgnoreCase("RIPEMD160")) {
                this.setAlgorithm(8);
            } else if (algorithm.equalsIgnoreCase("MD5SHA1")) {
                this.setAlgorithm(9);
            } else if (algorithm.equalsIgnoreCase("HMACMD5")) {
                this.setAlgorithm(10);
            } else if (algorithm.equalsIgnoreCase("HMACSHA1")) {
                this.setAlgorithm(11);
            } else if (algorithm.equalsIgnoreCase("HMACSHA224")) {
                this.setAlgorithm(12);
            } else if (algorithm.equalsIgnoreCase("HMACSHA256")) {
                this.setAlgorithm(13);
            } else if (algorithm.equalsIgnoreCase("HMACSHA384")) {
                this.setAlgorithm(14);
            } else if (algorithm.equalsIgnoreCase("HMACSHA512")) {
                this.setAlgorithm(15);
            } else if (algorithm.equalsIgnoreCase("HMACRIPEMD160")) {
                this.setAlgorithm(16);
            } else if (algorithm.equalsIgnoreCase("SHA3_224")) {
                this.setAlgorithm(17);
            } else if (algorithm.equalsIgnoreCase("SHA3_256")) {
                this.setAlgorithm(18);
            } else if (algorithm.equalsIgnoreCase("SHA3_384")) {
                this.setAlgorithm(19);
            } else if (algorithm.equalsIgnoreCase("SHA3_512")) {
                this.setAlgorithm(20);
            } else if (algorithm.equalsIgnoreCase("SHA512_224")) {
                this.setAlgorithm(21);
            } else if (algorithm.equalsIgnoreCase("SHA512_256")) {
                this.setAlgorithm(22);
            } else {
                throw new ProtocolException("The Enum string value '" + algorithm + "' is invalid.");
            }
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Reports the engine's encode-output flag, which the constructor sets to true.
     */
    public boolean isFinished() {
        return this.engine.isEncodeOutput();
    }

    public void setFinished(boolean finished) {
        try {
            this.engine.setEncodeOutput(finished);
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    public byte[] getDigest() {
        return this.engine.getDigest();
    }

    /**
     * The label is kept in the engine's file-name slot, and setText writes that same slot.
     */
    public String getAlgorithmLabel() {
        return this.engine.getFileName();
    }

    public void setText(String algorithmLabel) {
        try {
            this.engine.setFileName(algorithmLabel);
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Returns the engine's data slot, which update, updateRange and updateText write; getState
     * reads the separate key slot.
     */
    public byte[] getKey() {
        return this.engine.getData();
    }

    /**
     * The array is cloned, so later changes by the caller do not reach the engine; null is passed
     * on as null.
     */
    public void update(byte[] key) {
        try {
            this.engine.setData(key != null ? key.clone() : null);
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * ByteUtil.copyRange takes length bytes starting at offset before the engine receives them.
     */
    public void updateRange(byte[] key, int offset, int length) {
        try {
            this.engine.setData(ByteUtil.copyRange(key, offset, length));
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Text becomes bytes in the engine's own encoding, so a different encoding stores different
     * bytes for the same string.
     */
    public void updateText(String key) {
        try {
            this.engine.setData(ByteUtil.encode(key, this.engine.getEncoding()));
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Returns the engine's key slot, which setKey, setKeyRange and setKeyText write.
     */
    public byte[] getState() {
        return this.engine.getKey();
    }

    /**
     * Cloned in the same way as update; null is passed on unchanged.
     */
    public void setKey(byte[] state) {
        try {
            this.engine.setKey(state != null ? state.clone() : null);
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    public void setKeyRange(byte[] state, int offset, int length) {
        try {
            this.engine.setKey(ByteUtil.copyRange(state, offset, length));
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Uses the same engine encoding as updateText.
     */
    public void setKeyText(String state) {
        try {
            this.engine.setKey(ByteUtil.encode(state, this.engine.getEncoding()));
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Runs the engine's processStream over whatever inputs have already been set.
     */
    public void finish() {
        try {
            this.engine.processStream();
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Returns the string that the engine's applyConfigProperty produces for value.
     */
    public String hashText(String value) {
        try {
            return this.engine.applyConfigProperty(value);
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Passes value together with the finished flag to the engine's processBytes and returns its
     * byte result.
     */
    public byte[] hash(byte[] value, boolean finished) {
        try {
            return this.engine.processBytes(value, finished);
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    public void reset() {
        try {
            this.engine.reset();
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Only hands the stream to the engine; this class neither reads nor closes it.
     */
    public void updateFromStream(InputStream stream) {
        try {
            this.engine.setInputStream(stream);
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * Toggles the engine's closed state rather than forcing it closed, so a second call flips it
     * back; a null engine is skipped.
     */
    public void close() {
        try {
            if (this.engine != null) {
                this.engine.toggleClosed();
            }
        }
        catch (ProtocolException ex) {
            throw new ChannelException(ex);
        }
    }

    /**
     * The engine calls back here because it was given this object as listener; the callback is
     * forwarded only when a listener is set.
     */
    @Override
    public void onMessage(int verb, String message) {
        if (this.listener != null) {
            this.listener.onMessage(verb, message);
        }
    }

    @Override
    public void onProgress(long aSize, int percent) {
        if (this.listener != null) {
            this.listener.onProgress(aSize, percent);
        }
    }
}
