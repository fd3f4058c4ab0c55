package JalraTor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared code of the hmac formatters: the first parameter is the key, the optional second one
 * (default true) asks for a base 64 result instead of lower-case hex, and the optional third one
 * (default false) says that the attribute value is itself base 64 encoded.
 */
public abstract class FormatterBase extends AttributeFormatter2 {

    public enum Algorithm {
        HmacMD5, HmacSHA1, HmacSHA256, HmacSHA512
    }

    protected String computeHmac(String value, String[] params, Algorithm algorithm) throws ConnectorException {
        if (params == null || params.length < 1 || params[0] == null) {
            throw new ConnectorException(StringUtils3.nameOf(this), "You must set one parameter.");
        }
        boolean toBase64 = params.length < 2 || !"false".equalsIgnoreCase(params[1].trim());
        boolean isBase64Encoded = params.length > 2 && "true".equalsIgnoreCase(params[2].trim());
        try {
            byte[] data = isBase64Encoded ? Base64.getDecoder().decode(value) : value.getBytes(StandardCharsets.UTF_8);
            Mac mac = Mac.getInstance(algorithm.name());
            mac.init(new SecretKeySpec(params[0].getBytes(StandardCharsets.UTF_8), algorithm.name()));
            byte[] digest = mac.doFinal(data);
            if (toBase64) {
                return Base64.getEncoder().encodeToString(digest);
            }
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new ConnectorException(StringUtils3.nameOf(this), e.getMessage());
        }
    }
}
