package JalraTor;

import java.nio.charset.StandardCharsets;

/**
 * An element whose content is text, such as a GeneralName under its context tag; read with any
 * tag, which it adopts. The text maps one character to one byte.
 */
class GeneralNameElement extends BerElement {

    String stringValue = "";

    public GeneralNameElement() {
        validateTag = false;
    }

    @Override
    public void encodeTo(DerWriter writer) throws ProtocolException {
        writer.write(stringValue.getBytes(StandardCharsets.ISO_8859_1), expectedTag);
    }

    @Override
    protected void onDecoded() {
        adoptActualTag();
        stringValue = new String(content, StandardCharsets.ISO_8859_1);
    }
}
