package JalraTor;

import java.io.IOException;

/**
 * Output sink for shell sessions; the methods that write lines, raw content or bytes may throw
 * IOException, while writeText does not.
 */
public interface ShellOutput {
    void onStart();
    void onAttribute(String attributes, String attrName);
    void onAttributeEnd(String attributes, String attrName);
    void onError(int errorCode, String message);
    boolean isOpen();
    void setLevel(int level);
    int getLevel();
    void writeText(String text);
    void writeLine(String line)throws IOException;
    void writeRaw(String content)throws IOException;
    void writeBytes(byte[] data, int start, int range)throws IOException;
    void setEnabled(boolean enabled);
    String getText();
}
