/*
 * Serializes an XmlDocument's element tree to a binary file: two fixed header bytes, then each
 * element depth-first as its name, prefix and text, an attribute count followed by the attributes,
 * and a child count followed by the children. Every string is written as a length from
 * ByteUtil.intToBytes followed by the output of ByteUtil.stringToBytes. Any failure while opening
 * or writing surfaces as a ProtocolException.
 */
package JalraTor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class ProfileWriter {
    public void writeFile(XmlDocument profile, String path) throws ProtocolException {
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(new File(path)));
            writeHeader(outputStream);
            writeElement(outputStream, profile.root);
        } catch (Exception e2) {
            throw new ProtocolException(e2);
        } finally {
            // Close runs even after a failure and also flushes the buffered stream; any error from
            // close is swallowed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException unused) {
                }
            }
        }
    }

    private void writeHeader(OutputStream outputStream) throws IOException {
        byte[] header = {7, 2};
        outputStream.write(header, 0, header.length);
    }

    private void writeElement(OutputStream outputStream, XmlElement element) throws IOException {
        writeString(outputStream, element.getName());
        writeString(outputStream, element.getPrefix());
        writeString(outputStream, element.getText());
        writeInt(outputStream, element.attributes.size());
        for (int i = 0; i < element.attributes.size(); i++) {
            writeAttribute(outputStream, (AtomAttribute) element.attributes.get(i));
        }
        // The count comes from getNodeCount, while the loop walks first-child and next-sibling
        // links, so a reader depends on the two agreeing.
        writeInt(outputStream, element.getNodeCount());
        for (XmlElement childElement = element.getFirstChild(); childElement != null; childElement = childElement.getNextSibling()) {
            writeElement(outputStream, childElement);
        }
    }

    private void writeAttribute(OutputStream outputStream, AtomAttribute attribute) throws IOException {
        String prefix = attribute.getPrefix();
        // An attribute with a non-empty prefix is written under its qualified name; for example,
        // prefix "x" and name "id" give "x:id". The prefix is not written as a separate string, as
        // it is for elements.
        if (prefix == null || prefix.length() <= 0) {
            writeString(outputStream, attribute.getName());
        } else {
            writeString(outputStream, prefix + ':' + attribute.getName());
        }
        writeString(outputStream, attribute.getValue());
        writeString(outputStream, attribute.getNamespaceUri());
    }

    private void writeString(OutputStream outputStream, String str) throws IOException {
        // Null and empty strings both become a bare zero length, so a reader cannot tell them
        // apart.
        if (str == null || str.length() == 0) {
            writeInt(outputStream, 0);
            return;
        }
        // The length written is the char count of str, not the number of bytes that follow.
        writeInt(outputStream, str.length());
        byte[] bytes = ByteUtil.stringToBytes(str);
        outputStream.write(bytes, 0, bytes.length);
    }

    private void writeInt(OutputStream outputStream, int value) throws IOException {
        byte[] bytes = ByteUtil.intToBytes(value);
        outputStream.write(bytes, 0, bytes.length);
    }
}
