package JalraTor;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;

/**
 * Base of the XML signature parts: logging, text helpers, reads from a parsed document, and the
 * mapping between the short algorithm names ("C14N", "RSA-SHA1", "SHA256") and their URIs.
 */
abstract class DigestAlgorithmUtil {

    static final String[][] CANONICALIZATION_METHODS = {
        {"C14N", Transforms.TRANSFORM_C14N_OMIT_COMMENTS},
        {"C14N_COMMENTS", Transforms.TRANSFORM_C14N_WITH_COMMENTS},
        {"EXC_C14N", Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS},
        {"EXC_C14N_COMMENTS", Transforms.TRANSFORM_C14N_EXCL_WITH_COMMENTS},
        {"C14N11", Transforms.TRANSFORM_C14N11_OMIT_COMMENTS},
        {"C14N11_COMMENTS", Transforms.TRANSFORM_C14N11_WITH_COMMENTS},
    };

    private static final String[][] TRANSFORMS = {
        {"C14N", Transforms.TRANSFORM_C14N_OMIT_COMMENTS},
        {"C14N_COMMENTS", Transforms.TRANSFORM_C14N_WITH_COMMENTS},
        {"EXC_C14N", Transforms.TRANSFORM_C14N_EXCL_OMIT_COMMENTS},
        {"EXC_C14N_COMMENTS", Transforms.TRANSFORM_C14N_EXCL_WITH_COMMENTS},
        {"C14N11", Transforms.TRANSFORM_C14N11_OMIT_COMMENTS},
        {"C14N11_COMMENTS", Transforms.TRANSFORM_C14N11_WITH_COMMENTS},
        {"ENVELOPED", Transforms.TRANSFORM_ENVELOPED_SIGNATURE},
        {"BASE64", Transforms.TRANSFORM_BASE64_DECODE},
    };

    private static final String[][] SIGNATURE_METHODS = {
        {"RSA-SHA1", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1},
        {"RSA-SHA224", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA224},
        {"RSA-SHA256", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256},
        {"RSA-SHA384", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA384},
        {"RSA-SHA512", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA512},
        {"DSA-SHA1", XMLSignature.ALGO_ID_SIGNATURE_DSA},
        {"DSA-SHA256", XMLSignature.ALGO_ID_SIGNATURE_DSA_SHA256},
        {"ECDSA-SHA1", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA1},
        {"ECDSA-SHA256", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256},
        {"ECDSA-SHA384", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA384},
        {"ECDSA-SHA512", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA512},
        {"HMAC-SHA1", XMLSignature.ALGO_ID_MAC_HMAC_SHA1},
        {"HMAC-SHA224", XMLSignature.ALGO_ID_MAC_HMAC_SHA224},
        {"HMAC-SHA256", XMLSignature.ALGO_ID_MAC_HMAC_SHA256},
        {"HMAC-SHA384", XMLSignature.ALGO_ID_MAC_HMAC_SHA384},
        {"HMAC-SHA512", XMLSignature.ALGO_ID_MAC_HMAC_SHA512},
    };

    private static final String[][] DIGEST_METHODS = {
        {"SHA1", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1},
        {"SHA224", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA224},
        {"SHA256", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256},
        {"SHA384", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA384},
        {"SHA512", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512},
    };

    private ShellOutput logger;

    public abstract void reset();

    public ShellOutput getLogger() {
        return this.logger;
    }

    public void setLogger(ShellOutput logger) {
        this.logger = logger;
    }

    /**
     * Writes one line to the logger; without a logger nothing is written.
     */
    protected void log(String text) {
        if (this.logger != null) {
            this.logger.writeText(text + "\r\n");
        }
    }

    protected void logLine(String text) {
        log(text);
    }

    protected void logText(String text) {
        log(text);
    }

    /**
     * Replaces each "{n}" in the pattern with the text of the n-th argument.
     */
    protected String format(String pattern, Object... args) {
        String result = pattern;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    protected String formatMessage(String pattern, Object... args) {
        return format(pattern, args);
    }

    protected String formatValue(String pattern, Object value) {
        return format(pattern, value);
    }

    protected String formatPair(String pattern, Object first, Object second) {
        return format(pattern, first, second);
    }

    protected String formatTriple(String pattern, Object first, Object second, Object third) {
        return format(pattern, first, second, third);
    }

    protected String formatNumber(String pattern, int number) {
        return format(pattern, number);
    }

    protected String concat(String first, String second) {
        return first + second;
    }

    protected int textLength(String text) {
        return text == null ? 0 : text.length();
    }

    protected boolean sameText(String first, String second) {
        return first != null && first.equalsIgnoreCase(second);
    }

    /**
     * Fills items with the trimmed pieces of text between separators, leaving out empty ones.
     */
    protected void split(String text, String separator, StringList items) {
        items.clear();
        if (text == null) {
            return;
        }
        for (String piece : text.split(java.util.regex.Pattern.quote(separator), -1)) {
            String item = piece.trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
    }

    /**
     * Fills items with every piece of text between separators, empty ones included, so that items
     * keep their positions; empty text gives no items.
     */
    protected void splitAll(String text, String separator, StringList items) {
        items.clear();
        if (textLength(text) == 0) {
            return;
        }
        for (String piece : text.split(java.util.regex.Pattern.quote(separator), -1)) {
            items.add(piece);
        }
    }

    /**
     * Sets value to the attribute of the element at the path; a missing element or attribute
     * leaves value as it was.
     */
    protected void readAttribute(XmlDocument doc, String path, String name, TextBuffer value) {
        if (!doc.hasXPath(path)) {
            return;
        }
        doc.setXPath(path);
        String text = doc.getAttribute(name);
        if (text.length() > 0) {
            value.setText(text);
        }
    }

    /**
     * Sets value to the text of the element at the path; a missing element leaves value as it was.
     */
    protected void readValue(XmlDocument doc, String path, TextBuffer value) {
        if (doc.hasXPath(path)) {
            doc.readValue(path, value);
        }
    }

    protected void readText(XmlDocument doc, String path, TextBuffer value) {
        readValue(doc, path, value);
    }

    /**
     * Sets value to the markup inside the element at the path, without its own start and end tags;
     * a missing element leaves value as it was.
     */
    protected void readXml(XmlDocument doc, String path, TextBuffer value) {
        if (!doc.hasXPath(path)) {
            return;
        }
        doc.setXPath(path);
        String markup = doc.getCurrentXml();
        if (markup.endsWith("/>")) {
            value.setText("");
        } else {
            value.setText(markup.substring(markup.indexOf('>') + 1, markup.lastIndexOf("</")));
        }
    }

    protected void canonicalizationToUri(String name, TextBuffer uri) {
        uri.setText(toUri(CANONICALIZATION_METHODS, name));
    }

    protected void canonicalizationFromUri(String uri, TextBuffer name) {
        name.setText(fromUri(CANONICALIZATION_METHODS, uri));
    }

    protected void transformToUri(String name, TextBuffer uri) {
        uri.setText(toUri(TRANSFORMS, name));
    }

    protected void transformFromUri(String uri, TextBuffer name) {
        name.setText(fromUri(TRANSFORMS, uri));
    }

    /**
     * A transform's URI gives its short name; any other text, a short name or an unknown URI,
     * gives its URI.
     */
    protected void mapAlgorithm(String value, TextBuffer result) {
        String name = fromUri(TRANSFORMS, value);
        result.setText(name.equals(value) ? toUri(TRANSFORMS, value) : name);
    }

    protected void signatureMethodToUri(String name, TextBuffer uri) {
        uri.setText(toUri(SIGNATURE_METHODS, name));
    }

    protected void signatureMethodFromUri(String uri, TextBuffer name) {
        name.setText(fromUri(SIGNATURE_METHODS, uri));
    }

    protected void digestMethodToUri(String name, TextBuffer uri) {
        uri.setText(toUri(DIGEST_METHODS, name));
    }

    protected void digestMethodFromUri(String uri, TextBuffer name) {
        name.setText(fromUri(DIGEST_METHODS, uri));
    }

    /**
     * The URI of a short name, matched without case; any other text is taken to be a URI already.
     */
    private String toUri(String[][] table, String name) {
        for (int i = 0; i < table.length; i++) {
            if (sameText(table[i][0], name)) {
                return table[i][1];
            }
        }
        return name;
    }

    /**
     * The short name of a URI; a URI without one is kept as it is.
     */
    private String fromUri(String[][] table, String uri) {
        for (int i = 0; i < table.length; i++) {
            if (table[i][1].equals(uri)) {
                return table[i][0];
            }
        }
        return uri;
    }
}
