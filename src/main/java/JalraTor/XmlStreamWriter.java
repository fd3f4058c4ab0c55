package JalraTor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Feeds XML text to the parser from a stream, file, pending chunks or listener callbacks, and
 * sends each parse event's text to an output stream, file or in-memory buffer.
 */
class XmlStreamWriter extends XmlParserBase {

    private TextBuffer m_roots = new TextBuffer();
    private TextBuffer m_fileNames = new TextBuffer();
    private TextBuffer m_outputFileNames = new TextBuffer();
    private TextBuffer m_pendingChunks = new TextBuffer();
    private TextBuffer m_outputChunks = new TextBuffer();
    private int m_statusCode;
    private boolean m_writeEnabled;
    private boolean m_recordPending;
    private boolean m_fileWriteEnabled;
    private boolean m_overwrite;
    private long m_bytesWritten;
    private ExecutionListener m_listener;
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    private OutputStream fileOutput = null;

    private OutputStream fileChunkStream = null;

    public XmlStreamWriter(Object listener, Object metaData) {
        super(listener, metaData);

        // reset's exception is discarded so construction itself never fails.
        try {
            reset();
        } catch (DriverException2 e) {
        }
    }

    public void setInputStream(InputStream inputStream) throws DriverException2 {
        this.inputStream = inputStream;
    }

    public void setOutputStream(OutputStream outputStream) throws DriverException2 {
        this.outputStream = outputStream;
    }

    /**
     * Each decoded block is mirrored to the chunk file before parsing; the empty final call closes
     * that file and ends the parse.
     */
    private void readStream(InputStream inputStream) {
        try {
            InputStreamReader reader = new InputStreamReader(inputStream, getEncoding());
            char[] charArray = new char[4096];
            int length = 0;
            while ((length = reader.read(charArray, 0, charArray.length)) > 0) {
                writeFileChunk(new String(charArray, 0, length), false);
                processChars(charArray, length, false);
            }

            writeFileChunk("", true);
            processChars(charArray, 0, true);
        } catch (IOException e) {
            throw new DriverException2(e, 305, DriverException2.messageOf(e));
        }
    }

    public String getOutputFileName() {
        return m_fileNames.getText();
    }

    public String getOutputFileNameAlt() {
        return m_outputFileNames.getText();
    }

    public String getPendingChunk() {
        return m_pendingChunks.getText();
    }

    public String getOutputChunk() {
        return m_outputChunks.getText();
    }

    public String getRootName() {
        return m_roots.getText();
    }

    public boolean isOverwrite() {
        return m_overwrite;
    }

    public void addFileName(String val) {
        m_fileNames.setText(val);
    }

    public void addOutputFileName(String val) {
        m_outputFileNames.setText(val);
    }

    public void addPendingChunk(String val) {
        m_pendingChunks.setText(val);
    }

    public void addOutputChunk(String val) {
        m_outputChunks.setText(val);
    }

    public void addRootName(String val) {
        m_roots.setText(val);
    }

    public void setStatusCode(int val) {
        m_statusCode = val;
    }

    public void setRecordPending(boolean val) {
        m_recordPending = val;
    }

    public void setFileWriteEnabled(boolean val) {
        m_fileWriteEnabled = val;
    }

    public void setOverwrite(boolean val) {
        m_overwrite = val;
    }

    public void setListener(ExecutionListener listener) {
        m_listener = listener;
    }

    public void writeChunk(String chunk, boolean lastChunk) {
        writeFileChunk(chunk, lastChunk);
        writeChars(chunk, safeLength(chunk), lastChunk);
    }

    /**
     * Source precedence: input stream with bytes available, then listener-driven chunks, then the
     * root file, the file name, and finally buffered pending text.
     */
    public void parse() {
        flushPending();
    }

    public void flushPending() {
        if (inputStream != null) {
            int ava = -1;
            try {
                // An IOException leaves ava at -1, so the stream is skipped and the other sources
                // are tried.
                ava = inputStream.available();
            } catch (IOException e) {
            }
            if (ava > 0) {
                readStream(inputStream);
                return;
            }
        }

        MllpListener sec = getMllpListener();
        if (sec != null && sec.isCompressed() && !sec.isVerified()) {
            writePendingFiles();
        } else if (m_roots.length() > 0) {
            readFile(m_roots.getText());
        } else if (m_fileNames.length() > 0) {
            readFile(m_fileNames.getText());
        } else if (m_pendingChunks.length() > 0) {
            writeChars(m_pendingChunks.getText(), m_pendingChunks.length(), true);
        }
    }

    public void copyFrom(XmlStreamWriter xmlStream) {
        setInputStream(xmlStream.inputStream);
        addRootName(xmlStream.getRootName());
        addFileName(xmlStream.getOutputFileName());
        addPendingChunk(xmlStream.getPendingChunk());
    }

    @Override
    public void reset() {
        super.reset();

        setBuildDom(true);
        setValidate(true);
        setFireEvents(true);
        m_statusCode = -1;
        m_writeEnabled = true;
        m_recordPending = false;
        m_bytesWritten = 0;
        m_listener = null;
        // Clearing parseContext makes the writer reusable for another document.
        parseContext = null;
        closeOutputFile();
        if (fileChunkStream != null) {
            try {
                fileChunkStream.close();
            } catch (Exception ex) {
            }
            fileChunkStream = null;
        }
    }

    private void writeChars(String chars, int length, boolean lastChunk) {
        char[] charArray = chars.toCharArray();
        processChars(charArray, length, lastChunk);
    }

    private void readFile(String fileName) throws DriverException2 {
        BufferedReader reader = null;
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));
            reader = new BufferedReader(new InputStreamReader(bis, getEncoding()));

            char[] charArray = new char[10000];
            int length = 0;

            while ((length = reader.read(charArray, 0, charArray.length)) > 0) {
                processChars(charArray, length, false);
                doEvents();
            }

            processChars(charArray, 0, true);
        } catch (IOException e) {
            throw new DriverException2(e, 303, ("Could not parse XML file: " + DriverException2.messageOf(e)));
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Pulls chunks from the listener until it sets done[0]; each chunk is written to the chunk
     * file and parsed, and an empty final chunk ends the parse.
     */
    private void writePendingFiles() {
        MllpListener sec = getMllpListener();
        if (sec == null) {
            return;
        }

        boolean[] done = new boolean[2];
        done[0] = false;

        while (!done[0]) {
            // The user name field carries the chunk text back from onStatusUpdate, so it is
            // cleared before each call.
            sec.setUserName("");
            sec.onStatusUpdate(-1, 1, done);
            String pending = sec.getUserName();
            writeFileChunk(pending, false);
            writeChars(pending, safeLength(pending), false);
        }

        sec.setCompressed(true);
        writeFileChunk("", true);
        writeChars("", 0, true);
    }

    /**
     * Writes only when file writing is enabled or a root name is set; the root name takes
     * precedence over the file name as the target.
     */
    private void writeFileChunk(String chunk, boolean lastChunk) {
        if (m_fileWriteEnabled || m_roots.length() > 0) {
            String fn = (m_roots.length() > 0) ? m_roots.getText() : m_fileNames.getText();
            if (safeLength(fn) > 0) {
                try {
                    if (fileChunkStream == null) {
                        // The stream is opened on the first chunk and kept open until the last
                        // chunk closes it.
                        fileChunkStream = new FileOutputStream(fn);
                    }

                    fileChunkStream.write(StringUtils3.getBytes(chunk));
                    fileChunkStream.flush();

                    if (lastChunk && fileChunkStream != null) {
                        try {
                            fileChunkStream.close();
                        } catch (Exception ex) {
                        }
                        fileChunkStream = null;
                    }
                } catch (Exception ex) {
                    try {
                        fileChunkStream.close();
                    } catch (Exception ex1) {
                    }

                    fileChunkStream = null;

                    throw new DriverException2(607, formatMessageWithArgs("Failed to write XML to file \"{0}\": {1}.",
                                fn, DriverException2.messageOf(ex)));
                }
            } else {
                // With no usable file name the text is buffered and can be replayed later by
                // flushPending.
                m_pendingChunks.append(chunk);
            }
        }
    }

    @Override
    public void onCharacters(String s) {
        raiseEvent(0, getCurrentPath(), s, null, null);
    }

    @Override
    public void onStartPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void onEndPrefixMapping(String s) {
    }

    @Override
    public void onComment(String s) {
        raiseEvent(4, getCurrentPath(), s, null, null);
    }

    @Override
    public void onResolveEntity(String s, StringBuffer stringbuffer) {
    }

    @Override
    public void onStartElement(String namespaceUri, String localName, String qName, boolean isEmpty) {
        raiseEvent(1, getCurrentPath(), namespaceUri, localName, qName);
    }

    @Override
    public void onEndElement(String namespaceUri, String localName, String qName, boolean isEmpty) {
        raiseEvent(2, getCurrentPath(), namespaceUri, localName, qName);
    }

    @Override
    public void onIgnorableWhitespace(String s) {
        raiseEvent(5, getCurrentPath(), s, null, null);
    }

    @Override
    public void onSpecialSection(String s) {
        raiseEvent(3, getCurrentPath(), s, null, null);
    }

    @Override
    public void onProcessingInstruction(String name, String value) {
        raiseEvent(6, getCurrentPath(), name, value, null);
    }

    @Override
    public void onMeta(String s) {
        raiseEvent(7, getCurrentPath(), s, null, null);
    }

    @Override
    public void onError(int i, String s) {
    }

    protected void raiseEvent(int i, String v1, String v2, String v3, String v4) {
        handleEvent(i, v1, v2, v3, v4);
    }

    protected void handleEvent(int i, String v1, String v2, String v3, String v4) {
        writeEvent(i, v1);
    }

    /**
     * Character 65279 is the byte order mark; it is skipped only while nothing has been counted
     * yet, i.e. at the start of a document.
     */
    protected void processChars(char[] chars, int length, boolean lastChunk) {
        int startIndex = 0;
        // Skip a leading byte order mark in the first chunk.
        if (m_bytesWritten == 0 && length > 0) {
            if (chars[0] == 65279) {
                startIndex++;
                length--;
            }
        }

        // The count excludes a skipped mark; closeOutputFile resets it to 0 so the next document
        // checks for a mark again.
        m_bytesWritten += length;
        parseChars(chars, startIndex, length);

        if (lastChunk) {
            finishWrite();
        }
    }

    protected void writeEvent(int i, String text) {
        writeOutput(text);
    }

    /**
     * The parse is finished before the output file closes so events raised while finishing are
     * still written; the listener then gets a final status callback.
     */
    protected void finishWrite() {
        super.finishParse();

        closeOutputFile();
        MllpListener objSec = getMllpListener();
        if (objSec != null && objSec.isEncrypted() && objSec.isEnabled()) {
            boolean[] done = new boolean[2];
            done[0] = true;
            objSec.setPassword("");
            objSec.onStatusUpdate(-1, 2, done);
            objSec.setEnabled(false);
        }

        if (m_listener != null) {
            m_listener.onProgress(m_statusCode);
        }
    }

    protected void closeOutputFile() {
        if (fileOutput != null) {
            try {
                fileOutput.close();
            } catch (Exception ex) {
            }

            fileOutput = null;
        }

        m_bytesWritten = 0;
    }

    /**
     * Output precedence: output stream, else output file, else in-memory buffer. The listener hook
     * runs even when writing is disabled.
     */
    protected void writeOutput(String output) {
        if (m_writeEnabled) {
            if (outputStream != null) {
                try {
                    outputStream.write(StringUtils3.getBytes(output));
                    outputStream.flush();
                } catch (Exception e) {
                    throw new DriverException2(607, formatMessage("Failed to write XML to output stream \"{0}\".", DriverException2.messageOf(e)));
                }

                // With recording on, text sent to the stream or file is also kept in the output
                // buffer.
                if (m_recordPending) {
                    m_outputChunks.append(output);
                }

                if (m_listener != null) {
                    m_listener.onMessage(m_statusCode, output);
                }

                return;
            }

            MllpListener sec = getMllpListener();
            if (sec != null && sec.isEncrypted() && sec.isEnabled()) {
                boolean[] done = new boolean[2];
                done[0] = false;
                // The password field carries the output text into onStatusUpdate.
                sec.setPassword(output);
                sec.onStatusUpdate(-1, 2, done);
            }

            if (m_outputFileNames.length() > 0) {
                // The existence check runs only before the file is first opened, so later writes
                // to the same document append to it.
                if (fileOutput == null && !isOverwrite()) {
                    File f = new File(m_outputFileNames.getText());
                    if (f.exists()) {
                        throw new DriverException2(111, "OutputFile already exists and Overwrite is False.");
                    }
                }

                try {
                    if (fileOutput == null) {
                        fileOutput = new FileOutputStream(m_outputFileNames.getText());
                    }

                    fileOutput.write(StringUtils3.getBytes(output));
                    fileOutput.flush();
                } catch (Exception e) {
                    closeOutputFile();

                    throw new DriverException2(607, formatMessageWithArgs("Failed to write XML to file \"{0}\": {1}.",
                                m_outputFileNames.getText(), DriverException2.messageOf(e)));
                }

                if (m_recordPending) {
                    m_outputChunks.append(output);
                }
            } else {
                m_outputChunks.append(output);
            }
        }

        if (m_listener != null) {
            m_listener.onMessage(m_statusCode, output);
        }
    }
}
