package JalraTor;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A UTCTime (tag 23), such as 240131235959Z, or a GeneralizedTime (tag 24) read in its place.
 */
class Asn1UtcTime extends BerElement {

    private String value = "";

    public Asn1UtcTime() {
        expectedTag = 23;
        validateTag = false;
    }

    public Asn1UtcTime(String value) {
        this();
        this.value = value;
    }

    /**
     * Sets the current time, in UTC.
     */
    public void setNow() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        value = format.format(new Date());
        expectedTag = 23;
    }

    public String asString() {
        return value;
    }

    /**
     * The time with a four-digit year: a UTCTime year below 50 is in the 2000s, otherwise in the
     * 1900s.
     */
    public String toFullString() {
        if (expectedTag != 23 || value.length() < 2) {
            return value;
        }
        return (Integer.parseInt(value.substring(0, 2)) < 50 ? "20" : "19") + value;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        writer.write(value.getBytes(StandardCharsets.US_ASCII), expectedTag);
    }

    @Override
    protected void onDecoded() {
        adoptActualTag();
        value = new String(content, StandardCharsets.US_ASCII);
    }
}
