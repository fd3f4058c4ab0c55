/*
 * Base for components that keep per-instance settings together with process-wide static security
 * and crypto options. The instance settings are an integer flag word, a name, charset handling
 * through a MimeCharsetCodec, and error slots guarded by a required sync object. processConfig,
 * reached through applyConfigProperty, routes one config string by property name: a query returns
 * the current value as text, and an assignment updates instance or static state and returns an
 * empty string. setError records the first failure under the sync object's lock, and
 * throwPendingErrors rethrows and clears it. The static initializer fills byte constants and
 * defaults and detects a Dalvik VM, where the platform security API starts off.
 */
package JalraTor;

import java.io.File;
import java.security.Security;
import java.util.Locale;
import java.util.concurrent.ThreadFactory;

public class SettingsBase
{
    /**
     * Bit word: bit 0 follows setOptionFlag and bit 0x40000000 follows the FIPS option; any
     * nonzero value makes isCustomized true.
     */
    protected int flags;
    protected String name;
    protected String description;
    /**
     * Lock for setError and throwPendingErrors; setSyncObject rejects null, so it is non-null on
     * every constructed instance.
     */
    protected Object syncObject;
    /**
     * First recorded error; later errors are dropped until this slot is cleared.
     */
    protected ProtocolException currentError;
    protected ProtocolException pendingError;
    public boolean closed;
    /**
     * Becomes true on the first toggleClosed call and stays true.
     */
    protected boolean done;
    protected MimeCharsetCodec encodingSettings;
    private static boolean dalvik;
    public static final byte[] EMPTY_BYTES;
    public static final char[] EMPTY_CHARS;
    public static final byte[] CR;
    public static final byte[] LF;
    public static final byte[] CRLF;
    public static final byte[] DOUBLE_CRLF;
    public static final String LINE_SEPARATOR;
    public static final byte[] LINE_SEPARATOR_BYTES;
    public static final String FILE_SEPARATOR;
    /**
     * The static options here are shared by every instance, so setting one through any instance's
     * config affects all of them.
     */
    public static boolean usePlatformSecurityApi;
    /**
     * Held as 0 or 1 rather than a boolean; processConfig writes only those two values.
     */
    public static int usePlatformCryptoApi;
    public static ThreadFactory threadFactory;
    public static boolean useFipsCompliantApi;
    public static boolean allow3DESInFips;
    protected static boolean allowWeakAlgorithms;
    protected static boolean allowWeakKeyLengths;
    protected static int rngAlgorithm;
    
    public static boolean isDalvik() {
        return SettingsBase.dalvik;
    }
    
    public static boolean useDefaultTrustManager() {
        // On Dalvik this returns true whatever the flag holds.
        return SettingsBase.usePlatformSecurityApi || isDalvik();
    }
    
    public static void setUsePlatformSecurityApi(final boolean usePlatformSecurityApi) {
        if (usePlatformSecurityApi) {
            final String s = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";
            // Enabling is refused on Dalvik with code 702, while disabling is allowed everywhere.
            if (isDalvik()) {
                throw new ProtocolException(702, s);
            }
        }
        SettingsBase.usePlatformSecurityApi = usePlatformSecurityApi;
    }
    
    public void setOptionFlag(final boolean b) {
        if (b) {
            this.flags |= 0x1;
        }
        else {
            // The mask clears only bit 0 and keeps every other bit.
            this.flags &= 0xFFFFFFFE;
        }
    }
    
    public void setFlags(final int flags) {
        this.flags = flags;
    }
    
    public boolean isCustomized() {
        // With no flags set, this is true only when the platform security API is off on a
        // non-Dalvik VM.
        return this.flags != 0 || (!SettingsBase.usePlatformSecurityApi && !isDalvik());
    }
    
    public String getName() {
        return this.name;
    }
    
    protected SettingsBase(final Object syncObject) {
        this.closed = false;
        this.encodingSettings = new MimeCharsetCodec(false);
        this.currentError = null;
        this.pendingError = null;
        this.name = "";
        this.description = "";
        this.done = false;
        this.syncObject = null;
        this.flags = 0;
        // The checking setter is used, so a null argument makes construction throw
        // ProtocolException 202 before the charset mode is set.
        this.setSyncObject(syncObject);
        // The charset mode comes from the default locale at construction, through the overridable
        // getLocaleMode.
        this.setCharsetMode(this.getLocaleMode());
    }
    
    public MimeCharsetCodec getEncodingSettings() {
        return this.encodingSettings;
    }
    
    public void toggleClosed() {
        try {
            // The hook gets true only on the first call, while done is still false, and false
            // afterwards; done is set in finally, so it turns true even if the hook throws.
            this.onStateChanged(!this.done);
        }
        finally {
            this.done = true;
        }
    }
    
    public void onStateChanged(final boolean b) {
    }
    
    public Object getSyncObject() {
        return this.syncObject;
    }
    
    public void setSyncObject(final Object syncObject) {
        if (syncObject == null) {
            throw new ProtocolException(202, "Synchronization object cannot be null.");
        }
        this.syncObject = syncObject;
    }
    
    // Japanese default locales use charset mode 1, all others mode 0.
    protected int getLocaleMode() {
        final Locale default1 = Locale.getDefault();
        return (!default1.equals(Locale.JAPAN) && !default1.equals(Locale.JAPANESE)) ? 0 : 1;
    }
    
    public void validateState(final boolean b) throws ProtocolException {
    }
    
    public boolean isOpen() {
        return false;
    }
    
    public void setCharsetMode(final int n) {
        this.encodingSettings.configure(n);
    }
    
    public int getCharsetMode() {
        return this.encodingSettings.getMode();
    }
    
    public void setEncoding(final String s) {
        this.encodingSettings.setCharsetSpec(s);
    }
    
    public String getEncoding() {
        return this.encodingSettings.getCharsetSpec();
    }
    
    public void setError(final Exception ex) {
        // null clears the slot; a non-null error is stored only when the slot is empty, so the
        // first failure wins, and other exception types are wrapped in a ProtocolException.
        synchronized (this.syncObject) {
            if (ex == null) {
                this.currentError = null;
            }
            else if (this.currentError == null) {
                this.currentError = ((ex instanceof ProtocolException) ? ((ProtocolException)ex) : new ProtocolException(ex));
            }
        }
    }
    
    protected ProtocolException getError() {
        return this.currentError;
    }
    
    protected void throwPendingErrors() throws ProtocolException {
        synchronized (this.syncObject) {
            // currentError is thrown first, and because that throw leaves the method, pendingError
            // is only thrown by a later call; each slot is cleared in finally as it is thrown.
            if (this.currentError != null) {
                try {
                    throw this.currentError;
                }
                finally {
                    this.currentError = null;
                }
            }
            if (this.pendingError != null) {
                try {
                    throw this.pendingError;
                }
                finally {
                    this.pendingError = null;
                }
            }
        }
    }
    
    protected String processConfig(final PropertyReader propertyReader) throws ProtocolException {
        // Each branch answers a query with the current value as text or applies the new value; a
        // matched assignment falls through to return an empty string.
        if (propertyReader.nameEquals("UsePlatformSecurityAPI")) {
            if (propertyReader.isQuery()) {
                return "" + SettingsBase.usePlatformSecurityApi;
            }
            setUsePlatformSecurityApi(propertyReader.getBoolean());
        }
        else if (propertyReader.nameEquals("UseInternalSecurityAPI") || propertyReader.nameEquals("UseManagedSecurityAPI")) {
            // These two names are the inverse of UsePlatformSecurityAPI: setting either to true
            // turns the platform API off.
            if (propertyReader.isQuery()) {
                return "" + !SettingsBase.usePlatformSecurityApi;
            }
            setUsePlatformSecurityApi(!propertyReader.getBoolean());
        }
        else if (propertyReader.nameEquals("UsePlatformCryptoAPI")) {
            if (propertyReader.isQuery()) {
                // The answer is True or False with a capital, unlike the boolean branches, which
                // yield true or false.
                return (SettingsBase.usePlatformCryptoApi == 1) ? "True" : "False";
            }
            SettingsBase.usePlatformCryptoApi = (propertyReader.getBoolean() ? 1 : 0);
        }
        else if (propertyReader.nameEquals("Allow3DESInFIPS")) {
            if (propertyReader.isQuery()) {
                return "" + SettingsBase.allow3DESInFips;
            }
            SettingsBase.allow3DESInFips = propertyReader.getBoolean();
        }
        else if (propertyReader.nameEquals("UseFIPSCompliantAPI")) {
            if (propertyReader.isQuery()) {
                return "" + SettingsBase.useFipsCompliantApi;
            }
            if (propertyReader.getBoolean()) {
                // Enabling FIPS requires the BCFIPS provider to be registered and the Bouncy
                // Castle registrar, called by reflection, to report approved-only mode.
                if (Security.getProvider("BCFIPS") == null) {
                    throw new ProtocolException("The required FIPS security provider 'BCFIPS' could not be found.");
                }
                try {
                    if (!(boolean)Class.forName("org.bouncycastle.crypto.CryptoServicesRegistrar").getDeclaredMethod("isInApprovedOnlyMode", (Class<?>[])new Class[0]).invoke(null, new Object[0])) {
                        throw new ProtocolException("The FIPS security provider 'BCFIPS' is not configured to operate in FIPS only mode. The Java system property 'org.bouncycastle.fips.approved_only' must be set to 'true' to enforce FIPS approved only mode.");
                    }
                }
                catch (Exception ex) {
                    throw new ProtocolException(702, "Verification of FIPS only mode for the 'BCFIPS' security provider failed: " + ex.getMessage());
                }
                // The flag bit records this instance's choice, while useFipsCompliantApi and the
                // registry mode below apply to the whole process.
                this.flags |= 0x40000000;
            }
            else {
                this.flags &= 0xBFFFFFFF;
            }
            SettingsBase.useFipsCompliantApi = propertyReader.getBoolean();
            CryptoProviderRegistry.setFipsMode(SettingsBase.useFipsCompliantApi);
        }
        else if (propertyReader.nameEquals("CryptoProvider")) {
            if (propertyReader.isQuery()) {
                return CryptoProviderRegistry.getProvider().getProviderName();
            }
            CryptoProviderRegistry.setProvider((Object)propertyReader.getValue());
        }
        else {
            // charset and encoding are two names for one setting, read and written through
            // encodingSettings.
            if (!propertyReader.nameEquals("charset") && !propertyReader.nameEquals("encoding")) {
                if (propertyReader.nameEquals("charsetmode")) {
                    if (propertyReader.isQuery()) {
                        return "" + this.getCharsetMode();
                    }
                    this.setCharsetMode(propertyReader.getInt());
                }
                else if (propertyReader.nameEquals("AllowWeakAlgorithms")) {
                    if (propertyReader.isQuery()) {
                        return "" + SettingsBase.allowWeakAlgorithms;
                    }
                    SettingsBase.allowWeakAlgorithms = propertyReader.getBoolean();
                }
                else if (propertyReader.nameEquals("AllowWeakKeyLengths")) {
                    if (propertyReader.isQuery()) {
                        return "" + SettingsBase.allowWeakKeyLengths;
                    }
                    SettingsBase.allowWeakKeyLengths = propertyReader.getBoolean();
                }
                else {
                    if (!propertyReader.nameEquals("RNGAlgorithm")) {
                        // Any name not matched above throws 202 naming the property, so a
                        // misspelled name fails instead of being ignored.
                        throw new ProtocolException(202, "Unknown config property name \"" + propertyReader.getName() + "\".");
                    }
                    if (propertyReader.isQuery()) {
                        return "" + SettingsBase.rngAlgorithm;
                    }
                    SettingsBase.rngAlgorithm = propertyReader.getInt();
                }
            }
            else {
                if (propertyReader.isQuery()) {
                    return this.getEncoding();
                }
                this.setEncoding(propertyReader.getString());
            }
        }
        return "";
    }
    
    public String applyConfigProperty(final String s) throws ProtocolException {
        // Each call wraps the raw config string in a new PropertyReader and returns what
        // processConfig answers.
        return this.processConfig(new PropertyReader(s));
    }
    
    public void reportError(final ProtocolException ex) {
        if (ex != null) {
            // A null exception is reported as code 0 with the message OK.
            this.onError(ex.getCode(), ex.getMessage());
        }
        else {
            this.onError(0, "OK");
        }
    }
    
    public void onError(final int n, final String s) {
    }
    
    public int getLength(final String s) {
        return s.length();
    }
    
    public int compareCase(final String s, final String s2) {
        return s.compareTo(s2);
    }
    
    public int compareIgnoreCase(final String s, final String s2) {
        // Both strings are lower-cased before the case-sensitive compare, so 'ABC' and 'abc'
        // compare as 0.
        return this.compareCase(s.toLowerCase(), s2.toLowerCase());
    }
    
    public int compareIgnoreCasePrefix(final String str, final String str2, final int length) {
        // Each side is cut to at most length characters before comparing; with length 3, 'Prefix'
        // and 'PREfab' both become 'pre' and compare equal.
        return this.compareCase(StringUtils3.substring(str.toLowerCase(), 0, Math.min(str.length(), length)), StringUtils3.substring(str2.toLowerCase(), 0, Math.min(str2.length(), length)));
    }
    
    public int comparePrefix(final String str, final String str2, final int length) {
        return this.compareCase(StringUtils3.substring(str, 0, Math.min(str.length(), length)), StringUtils3.substring(str2, 0, Math.min(str2.length(), length)));
    }
    
    // Parses the leading (optionally signed) digits; returns 0 when none can be parsed.
    public int parseInt(final String s) {
        if (s != null && s.length() != 0) {
            int n = 0;
            int n2 = 0;
            if ('-' == s.charAt(0)) {
                ++n;
            }
            else if ('+' == s.charAt(0)) {
                ++n;
            }
            for (n2 = n; n2 < s.length() && s.charAt(n2) >= '0' && s.charAt(n2) <= '9'; ++n2) {
            }
            try {
                // The start index steps back over a leading '-' so the sign is parsed, while a '+'
                // stays skipped. For example, '-12ab' parses '-12' to -12 and '+7' gives 7. For
                // 'x', a lone '-' or an out-of-range value, the parse throws inside the try and
                // the result is 0.
                if ('-' == s.charAt(0)) {
                    --n;
                }
                return Integer.parseInt(StringUtils3.substring(s, n, n2));
            }
            catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * Same scan as parseInt but parsed with Long.parseLong: '-12ab' gives -12 and values beyond
     * long range give 0.
     */
    public long parseLong(final String s) {
        if (s != null && s.length() != 0) {
            int n = 0;
            int n2 = 0;
            if ('-' == s.charAt(0)) {
                ++n;
            }
            else if ('+' == s.charAt(0)) {
                ++n;
            }
            for (n2 = n; n2 < s.length() && s.charAt(n2) >= '0' && s.charAt(n2) <= '9'; ++n2) {
            }
            try {
                if ('-' == s.charAt(0)) {
                    --n;
                }
                return Long.parseLong(StringUtils3.substring(s, n, n2));
            }
            catch (Exception ex) {
                return 0L;
            }
        }
        return 0L;
    }
    
    public static Thread newThread(final Runnable runnable) {
        Thread thread = null;
        // The configured factory is tried first; if there is no factory, or it returns null, a
        // plain Thread is created.
        if (SettingsBase.threadFactory != null) {
            thread = SettingsBase.threadFactory.newThread(runnable);
        }
        if (thread == null) {
            thread = new Thread(runnable);
        }
        return thread;
    }
    
    static {
        SettingsBase.dalvik = false;
        EMPTY_BYTES = new byte[0];
        EMPTY_CHARS = new char[0];
        CR = new byte[1];
        LF = new byte[1];
        CRLF = new byte[2];
        DOUBLE_CRLF = new byte[4];
        SettingsBase.usePlatformSecurityApi = true;
        SettingsBase.usePlatformCryptoApi = 0;
        SettingsBase.CR[0] = 13;
        SettingsBase.LF[0] = 10;
        SettingsBase.CRLF[0] = 13;
        SettingsBase.CRLF[1] = 10;
        SettingsBase.DOUBLE_CRLF[0] = 13;
        SettingsBase.DOUBLE_CRLF[1] = 10;
        SettingsBase.DOUBLE_CRLF[2] = 13;
        SettingsBase.DOUBLE_CRLF[3] = 10;
        // Falls back to CRLF when the line.separator property is absent.
        LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
        LINE_SEPARATOR_BYTES = StringUtils3.toBytes(SettingsBase.LINE_SEPARATOR);
        FILE_SEPARATOR = File.separator;
        final String property = System.getProperty("java.vm.name");
        // On a VM whose name equals Dalvik, ignoring case, the platform security API starts off
        // and setUsePlatformSecurityApi refuses to enable it.
        if (property != null && property.equalsIgnoreCase("Dalvik")) {
            SettingsBase.dalvik = true;
            SettingsBase.usePlatformSecurityApi = false;
        }
        SettingsBase.threadFactory = null;
        // These defaults are process-wide and hold until processConfig changes them.
        SettingsBase.useFipsCompliantApi = false;
        SettingsBase.allow3DESInFips = true;
        SettingsBase.allowWeakAlgorithms = true;
        SettingsBase.allowWeakKeyLengths = true;
        SettingsBase.rngAlgorithm = 1;
    }
}
