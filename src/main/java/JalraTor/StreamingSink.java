package JalraTor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base for sinks that stream entry data to files or caller streams; state 0 is idle, and states 2
 * and 3 count as busy and block reconfiguration.
 */
abstract class StreamingSink extends TimedSession {
    protected long lastPosition = 0L;

    protected int state = 0;
    protected String encoding = "";
    protected boolean aborted = false;
    protected boolean deleteOnAbort = true;

    protected boolean closeStreamAfterCompress = true;
    protected boolean closeStreamAfterExtract = true;

    protected boolean writeToFile = true;
    protected boolean preserveModifiedTime = true;

    protected OutputStream outputStream = null;
    protected InputStream inputStream = null;

    protected boolean streaming = false;
    protected String fileHashAlgorithm = "";
    protected boolean checkForFileLocks = false;

    /**
     * 0 means names compare case-insensitively, 1 case-sensitively, and any other value follows
     * the platform separator.
     */
    private int filenameCaseSensitivity = 2;

    protected static int bufferSize = 4096;

    TransferListener progressListener = null;

    protected static char fileSeparator = File.separatorChar;

    protected boolean overwriteConfirm = true;

    protected boolean suppressPrompts = false;
    protected boolean overwriteReadonly = false;
    protected int compressionLevel = 4;
    protected boolean streamingOutput = false;

    protected long bytesProcessed = 0L;
    protected long totalSize = 0L;

    protected String archiveName = "";

    protected boolean isBusy() {
        return state == 2 || state == 3;
    }

    public boolean getPreserveModifiedTime() {
        return preserveModifiedTime;
    }

    public boolean isAborted() {
        return aborted;
    }

    public StreamingSink(Object paramObject) {
        super(paramObject);
        initialize(0);
    }

    protected int getFileAttributes(File paramFile, boolean paramBoolean) {
        return getFileAttributes(paramFile, paramBoolean, true);
    }

    /**
     * When the third flag is false the caller's directory flag is ignored and the file system is
     * asked instead.
     */
    protected int getFileAttributes(File paramFile, boolean paramBoolean1, boolean paramBoolean2) {
        int i = 0;
        if (!paramBoolean2) {
            paramBoolean1 = paramFile.isDirectory();
        }

        // attribute bits: 16 directory, 2 hidden, 1 read-only
        if (paramBoolean1)
            i |= 16;
        if (paramFile.isHidden())
            i |= 2;
        if (!paramFile.canWrite()) {
            i |= 1;
        }

        return i;
    }

    /**
     * Only the read-only bit is applied back; hidden and directory bits have no effect here.
     */
    protected void applyFileAttributes(File paramFile, int paramInt) throws IOException {
        if ((paramInt & 0x1) != 0)
            paramFile.setReadOnly();
    }

    public boolean isWriteToFile() {
        return writeToFile;
    }

    public String getFileHashAlgorithm() {
        return fileHashAlgorithm;
    }

    protected void throwError(int paramInt, String paramString) throws ProtocolException {
        resetState();
        throw new ProtocolException(paramInt, paramString);
    }

    /**
     * A ProtocolException is rethrown as is so its code survives, and any other exception is
     * wrapped.
     */
    protected void rethrowError(Exception paramException) throws ProtocolException {
        resetState();
        if ((paramException instanceof ProtocolException)) {
            throw ((ProtocolException) paramException);
        }
        throw new ProtocolException(paramException);
    }

    protected void raiseError(String paramString1, int paramInt1, int paramInt2, String paramString2)
            throws ProtocolException {
        raiseErrorUnless(paramString1, paramInt1, paramInt2, paramString2, false);
    }

    /**
     * The one-element array lets the listener clear the flag to force the throw, or set it to
     * swallow the error; it starts true when prompts are suppressed or the caller asked to
     * continue.
     */
    protected void raiseErrorUnless(String paramString1, int paramInt1, int paramInt2, String paramString2,
            boolean paramBoolean) throws ProtocolException {
        boolean[] arrayOfBoolean = new boolean[1];
        arrayOfBoolean[0] = ((suppressPrompts) || (paramBoolean));
        notifyError(paramString1, paramInt1, paramInt2, paramString2, arrayOfBoolean);
        if (!arrayOfBoolean[0])
            throw new ProtocolException(paramInt1, paramString1);
    }

    private void resetState() {
    }

    /**
     * Puts the sink back into the given state with no transfer counted and no abort pending.
     */
    protected void initialize(int paramInt) {
        state = paramInt;
        aborted = false;
        lastPosition = 0L;
        bytesProcessed = 0L;
        totalSize = 0L;
    }

    /**
     * Any open stream is finished first, so the byte array replaces it as the input and the
     * archive name is cleared.
     */
    protected void isTextSafe(byte[] paramArrayOfByte) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        finishStream();
        inputStream = new ByteArrayInputStream(paramArrayOfByte);
        archiveName = "";
    }

    public void setInputStream(InputStream paramInputStream) {
        inputStream = paramInputStream;
    }

    public void setOutputStream(OutputStream paramOutputStream) {
        outputStream = paramOutputStream;
    }

    /**
     * Errors from finish are swallowed so the state always returns to idle.
     */
    protected void finishStream() {
        if (state != 0) {
            try {
                finish();
            } catch (IOException localIOException) {
            }
        }
        state = 0;
    }

    protected abstract void finish() throws IOException;

    @Override
    public void onStateChanged(boolean paramBoolean) {
        if ((paramBoolean) && (!done)) {
            try {
                finish();
            } catch (Exception localException) {
            }
        }
        super.onStateChanged(paramBoolean);
    }

    public boolean isFilenameCaseSensitive() {
        if (filenameCaseSensitivity == 0)
            return false;
        if (filenameCaseSensitivity == 1) {
            return true;
        }
        // With the default setting, only '/' separator platforms are treated as case-sensitive.
        return '/' == fileSeparator;
    }

    public long getBytesProcessed() {
        return bytesProcessed;
    }

    public void setBytesProcessed(long paramLong) {
        bytesProcessed = paramLong;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long paramLong) {
        totalSize = paramLong;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * Values are clamped to the range 0 to 6, so 9 becomes 6 and -1 becomes 0.
     */
    public void setCompressionLevel(int paramInt) throws ProtocolException {
        compressionLevel = paramInt;
        if (compressionLevel < 0)
            compressionLevel = 0;
        if (compressionLevel > 6)
            compressionLevel = 6;
    }

    public void setSuppressPrompts(boolean paramBoolean) {
        suppressPrompts = paramBoolean;
    }

    public void setStreamingOutput(boolean paramBoolean) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        streamingOutput = paramBoolean;
    }

    public boolean isStreamingOutput() {
        return streamingOutput;
    }

    protected void setEncoding2(String paramString) {
        encoding = paramString;
    }

    public void setArchiveName(String paramString) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        archiveName = paramString;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void abort() throws ProtocolException {
        aborted = true;
    }

    /**
     * The path is passed in a one-element array so the listener can rename the target; a rename
     * alone allows the write even if overwrite is refused.
     */
    boolean prepareFile(String[] paramArrayOfString, int paramInt, boolean paramBoolean) throws IOException,
            ProtocolException {
        String str = paramArrayOfString[0];
        boolean bool = false;
        if (!new File(paramArrayOfString[0]).exists()) {
            bool = true;
        } else {
            boolean[] arrayOfBoolean = new boolean[1];
            arrayOfBoolean[0] = overwriteConfirm;
            confirmOverwrite(paramArrayOfString, arrayOfBoolean);
            bool = (!str.equals(paramArrayOfString[0])) || (arrayOfBoolean[0]);
        }

        File localFile = new File(paramArrayOfString[0]);

        // A read-only file that is to be overwritten is deleted when overwriteReadonly is set;
        // otherwise the write is cancelled and the error is raised, which may be swallowed.
        if ((localFile.exists()) && (bool) && (!localFile.canWrite())) {
            if (overwriteReadonly) {
                localFile.delete();
            } else {
                bool = false;
                raiseError("File " + paramArrayOfString[0] + " exists and is readonly.", 112, paramInt,
                        paramArrayOfString[0]);
            }
        }

        // Creating and closing the file probes that it is writable before any data is sent, unless
        // appending.
        if ((bool) && (!paramBoolean))
            try {
                new FileOutputStream(paramArrayOfString[0]).close();
            } catch (IOException localIOException) {
                raiseError("Unable to write file: " + ProtocolException.describe(localIOException), 112,
                        paramInt, paramArrayOfString[0]);
                return false;
            }
        return bool;
    }

    protected boolean prepareOutput() throws IOException, ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        bytesProcessed = 0L;
        aborted = false;
        // With no archive name, output must go to a caller stream or to streaming events, or
        // nothing would be written.
        if (archiveName.equals("")) {
            if ((outputStream == null) && (!streamingOutput)) {
                throwError(119, "No output would be produced. Specify an archive or enable streaming.");
            }

            return true;
        }

        try {
            String[] arrayOfString = new String[1];
            arrayOfString[0] = archiveName;
            boolean bool = prepareFile(arrayOfString, 0, false);
            // The name may have been changed by the overwrite prompt, so the updated name is kept.
            archiveName = arrayOfString[0];
            if (bool) {
                createParentDirectories(archiveName);
            }
            return bool;
        } catch (IOException localIOException) {
            rethrowError(localIOException);
        }
        return false;
    }

    protected void createParentDirectories(String paramString) throws ProtocolException {
        String str = getDirectoryPart(paramString);

        if ((str == null) || (str.length() == 0)) {
            return;
        }

        // mkdirs returning false on a path that did not exist is treated as failure.
        if ((!new File(str).exists()) && (!createDirectories(str))) {
            throwError(113, "Failed to create necessary directories.");
        }
    }

    private boolean createDirectories(String paramString) {
        return new File(paramString).mkdirs();
    }

    /**
     * Returns false when the entry is skipped; the caller's output stream is never closed here,
     * only one opened by this method.
     */
    boolean writeEntry(String paramString1, String paramString2, InputStream paramInputStream, long paramLong,
            int paramInt1, boolean paramBoolean, OutputStream paramOutputStream) throws IOException, ProtocolException {
        boolean bool1 = paramString1.equals("");
        boolean bool2 = (bool1) && (!streamingOutput);
        if (bool2)
            return false;
        OutputStream localOutputStream = paramOutputStream;

        if ((!paramString1.equals("")) && (writeToFile) && (paramOutputStream == null)) {
            if (!archiveName.equals("")) {
                // Canonical paths are compared so that a relative or differently spelled path
                // cannot make extraction overwrite the archive it is reading.
                boolean bool3 = new File(paramString1).getCanonicalPath().equals(
                        new File(archiveName).getCanonicalPath());
                if (bool3)
                    throw new IOException("Archive may not be overwritten when decompressing.");
            }
            String[] arrayOfString = new String[1];
            arrayOfString[0] = paramString1;
            boolean bool4 = prepareFile(arrayOfString, paramInt1, paramBoolean);
            paramString1 = arrayOfString[0];

            if (!bool4)
                return false;
            localOutputStream = new BufferedOutputStream(new FileOutputStream(paramString1, paramBoolean));
        }
        try {
            byte[] arrayOfByte = new byte[bufferSize];
            int i = 0;
            // bytes the stream reported as available up front, compared with the bytes actually read
            int j = 0;
            if (streaming) {
                j = paramInputStream.available();
            }
            int k;
            while ((k = paramInputStream.read(arrayOfByte, 0, arrayOfByte.length)) > 0) {
                // After an abort the input is still drained, so the source stays positioned, but
                // nothing is written or reported.
                if (aborted) {
                    continue;
                }
                // A position-tracking stream reports the absolute position instead of the running
                // sum, unless the subclass opts out.
                if (((paramInputStream instanceof TimeMillisProvider)) && (!shouldTrackPosition())) {
                    TimeMillisProvider localTrackingStream = (TimeMillisProvider) paramInputStream;
                    bytesProcessed = localTrackingStream.getPosition();
                } else {
                    bytesProcessed += k;
                }
                if (streamingOutput) {
                    reportProgress(arrayOfByte, k, paramString2, bytesProcessed);
                } else {
                    reportProgress(null, 0, paramString2, bytesProcessed);
                }

                i += k;
                if (localOutputStream != null)
                    localOutputStream.write(arrayOfByte, 0, k);
                waitMillis(0);
            }
            // With an unknown total size a single 100 percent event is sent so listeners still see
            // completion.
            if (this.totalSize == 0L) {
                notifyProgress(EMPTY_BYTES, paramString2, 0L, 100);
            }

            // A streaming read that ends short of the count available up front means the archive
            // was truncated, unless the listener says to continue.
            if ((streaming) && (i != j) && (!aborted)) {
                boolean[] arrayOfBoolean = new boolean[1];
                arrayOfBoolean[0] = false;
                String str = "Unexpected EOF in archive.";
                notifyError(str, 156, paramInt1, paramString1, arrayOfBoolean);
                if (!arrayOfBoolean[0])
                    throwError(156, str);
            }
        } catch (Exception localException1) {
            try {
                if ((localOutputStream != null) && (paramOutputStream == null))
                    localOutputStream.close();
            } catch (Exception localException2) {
            }
            rethrowError(localException1);
        }
        try {
            // Entry and archive reader streams belong to the archive and are left open; closing
            // other streams can surface a checksum error with code 127.
            if (!(paramInputStream instanceof BlockInputStream) && !(paramInputStream instanceof Bzip2InputStream)) {
                paramInputStream.close();
            }
        } catch (ProtocolException localProtocolException) {
            try {
                if ((localOutputStream != null) && (paramOutputStream == null))
                    localOutputStream.close();
            } catch (Exception localException3) {
            }
            // Only checksum failures are reported through the listener; any other driver error is
            // rethrown.
            if (localProtocolException.getCode() != 127)
                throw localProtocolException;
            if (!aborted) {
                raiseError("The CRC checksum is incorrect.", 127, paramInt1, paramString1);
            }

        }

        if ((!paramString1.equals("")) && (writeToFile) && (paramOutputStream == null)) {
            localOutputStream.close();
            // An aborted entry's partial file is removed when deleteOnAbort is set; otherwise the
            // modified time is restored from the entry.
            if ((aborted) && (deleteOnAbort))
                try {
                    new File(paramString1).delete();
                } catch (Exception localException4) {
                }
            else if (preserveModifiedTime) {
                try {
                    if (!new File(paramString1).setLastModified(paramLong)) {
                        raiseError("Unable to set file date.", 128, paramInt1, paramString1);
                    }

                } catch (Exception localException5) {
                    raiseError("Unable to set file date.", 128, paramInt1, paramString1);
                }
            }
        }
        return true;
    }

    @Override
    protected String processConfig(PropertyReader paramConfigParam) throws ProtocolException {
        // Each setting answers a query with its current value as text and returns an empty string
        // after a set; unknown names go to the parent class.
        if (paramConfigParam.isNamed("encoding")) {
            if (paramConfigParam.isQuery()) {
                return encoding;
            }
            setEncoding2(paramConfigParam.getValue());
            return "";
        }

        if (paramConfigParam.isNamed("overwritereadonlyfiles")) {
            if (paramConfigParam.isQuery()) {
                return overwriteReadonly + "";
            }
            overwriteReadonly = paramConfigParam.getBooleanValue();
            return "";
        }

        if (paramConfigParam.isNamed("DeleteOnAbort")) {
            if (paramConfigParam.isQuery()) {
                return deleteOnAbort + "";
            }
            deleteOnAbort = paramConfigParam.getBooleanValue();
            return "";
        }

        if (paramConfigParam.isNamed("CloseStreamAfterCompress")) {
            if (paramConfigParam.isQuery()) {
                return closeStreamAfterCompress + "";
            }
            closeStreamAfterCompress = paramConfigParam.getBooleanValue();
            return "";
        }

        if (paramConfigParam.isNamed("CloseStreamAfterExtract")) {
            if (paramConfigParam.isQuery()) {
                return closeStreamAfterExtract + "";
            }
            closeStreamAfterExtract = paramConfigParam.getBooleanValue();
            return "";
        }

        if (paramConfigParam.isNamed("WriteToFile")) {
            if (paramConfigParam.isQuery()) {
                return writeToFile + "";
            }
            writeToFile = paramConfigParam.getBooleanValue();
            return "";
        }

        if (paramConfigParam.isNamed("PreserveModifiedTime")) {
            if (paramConfigParam.isQuery()) {
                return preserveModifiedTime + "";
            }
            preserveModifiedTime = paramConfigParam.getBooleanValue();
            return "";
        }

        if (paramConfigParam.isNamed("fileHashAlgorithm")) {
            if (paramConfigParam.isQuery()) {
                return fileHashAlgorithm + "";
            }
            fileHashAlgorithm = paramConfigParam.getStringValue();
            return "";
        }

        if (paramConfigParam.isNamed("CheckForFileLocks")) {
            if (paramConfigParam.isQuery()) {
                return checkForFileLocks + "";
            }
            checkForFileLocks = paramConfigParam.getBooleanValue();
            return "";
        }

        if (paramConfigParam.isNamed("FilenamesCaseSensitive")) {
            if (paramConfigParam.isQuery()) {
                return filenameCaseSensitivity + "";
            }
            filenameCaseSensitivity = paramConfigParam.getIntValue();
            return "";
        }

        return super.processConfig(paramConfigParam);
    }

    public void reportProgress(byte[] paramArrayOfByte, int paramInt, String paramString, long paramLong) {
        long l = 0L;
        if (totalSize != 0L) {
            // Percent is bytes over total times 100, so 512 of 2048 gives 25; with a total of zero
            // it stays 0.
            l = 100L * paramLong / totalSize;
        }
        // A partial chunk is copied to an exact-size array so listeners never see stale buffer
        // bytes past the count.
        if ((paramInt != 0) && (paramInt < paramArrayOfByte.length)) {
            byte[] arrayOfByte = new byte[paramInt];
            System.arraycopy(paramArrayOfByte, 0, arrayOfByte, 0, paramInt);
            notifyProgress(arrayOfByte, paramString, paramLong, (int) l);
        } else {
            notifyProgress(paramArrayOfByte, paramString, paramLong, (int) l);
        }
    }

    protected void notifyProgress(byte[] paramArrayOfByte, String paramString, long paramLong, int paramInt) {
        if (progressListener != null)
            progressListener.onChunk(paramArrayOfByte, paramString, paramLong, paramInt);
    }

    public void confirmOverwrite(String[] paramArrayOfString, boolean[] paramArrayOfBoolean) {
        if (progressListener != null)
            progressListener.onHeaders(paramArrayOfString, paramArrayOfBoolean);
    }

    public void notifyError(String paramString1, int paramInt1, int paramInt2, String paramString2,
            boolean[] paramArrayOfBoolean) {
        if (progressListener != null)
            progressListener.onStatus(paramString1, paramInt1, paramInt2, paramString2, paramArrayOfBoolean);
    }

    public void notifyEvent(int paramInt, boolean[] paramArrayOfBoolean) {
        if (progressListener != null)
            progressListener.onFlags(paramInt, paramArrayOfBoolean);
    }

    public void setPercentComplete(int paramInt) {
        if (progressListener != null)
            progressListener.onCode(paramInt);
    }

    protected String toPlatformPath(String paramString) {
        return paramString.replace('/', fileSeparator);
    }

    protected String fromPlatformPath(String paramString) {
        // Anything up to the last colon, such as a drive prefix, is dropped before separators
        // become '/'.
        int i = paramString.lastIndexOf(':');
        if (i != -1) {
            paramString = paramString.substring(i + 1);
        }
        return paramString.replace(fileSeparator, '/');
    }

    protected String getDirectoryPart(String paramString) {
        int i = lastSeparatorIndex(paramString);

        // A separator at index 0 is the root, so "/a" yields "/".
        if (i == 0)
            return paramString.substring(0, 1);
        if (i == -1) {
            return "";
        }
        // A separator right after a colon keeps the separator, so "C:\a" yields "C:\" rather than
        // a drive-relative "C:".
        if ((i > 1) && (paramString.charAt(i - 1) == ':')) {
            return paramString.substring(0, i + 1);
        }
        return paramString.substring(0, i);
    }

    protected String unescapeBrackets(String paramString) {
        return paramString.replace("\\[", "[").replace("\\]", "]");
    }

    protected String getFileName(String paramString) {
        int i = lastSeparatorIndex(paramString);
        if (i == -1) {
            return paramString;
        }
        return paramString.substring(i + 1);
    }

    protected int lastSeparatorIndex(String paramString) {
        int i = paramString.lastIndexOf('\\');
        int j = paramString.lastIndexOf('/');

        // Both separators are accepted, whichever comes last wins, and -1 means none.
        return i > j ? i : j;
    }

    /**
     * Subclasses return true to count bytes read instead of taking positions from tracking
     * streams.
     */
    protected boolean shouldTrackPosition() {
        return false;
    }
}
