/*
 * Serves as the base for archive components that copy entry data to files or caller streams. It
 * holds configuration flags, the current input and output streams, progress counters and a state
 * code; states 2 and 3 count as busy, and in those states setters that would disturb a running
 * operation fail with code 125. prepareOutput and prepareFile decide whether a target may be
 * written: they ask the TransferListener to confirm overwrites, handle read-only files and
 * truncate the target first. writeEntry then copies one entry in buffer-sized chunks, reporting
 * progress, honoring abort, checking for early EOF and CRC errors, and finally setting the file
 * time. Listener forwarding is a no-op when no listener is set, so any prompt flags keep their
 * defaults.
 */
package JalraTor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class StreamingSink extends TimedSession {
    protected long lastPosition = 0L;

    /**
     * Holds the operation state: 0 is idle, and 2 or 3 make isBusy true. finishStream and
     * initialize are the only places here that reset it.
     */
    protected int state = 0;
    protected String encoding = "";
    protected boolean aborted = false;
    protected boolean deleteOnAbort = true;

    /**
     * Read only through processConfig in this class; the extract and compress code that acts on
     * them lives in subclasses.
     */
    protected boolean closeStreamAfterCompress = true;
    protected boolean closeStreamAfterExtract = true;

    protected boolean writeToFile = true;
    protected boolean preserveModifiedTime = true;

    protected OutputStream outputStream = null;
    protected InputStream inputStream = null;

    /**
     * When true, writeEntry compares the bytes it reads against input.available() taken before the
     * copy, to detect a truncated archive.
     */
    protected boolean streaming = false;
    protected String fileHashAlgorithm = "";
    protected boolean checkForFileLocks = false;

    /**
     * Holds the filename case setting: 0 means insensitive, 1 means sensitive, and any other value
     * means sensitive only when the platform separator is '/'.
     */
    private int filenameCaseSensitivity = 2;

    /**
     * Sets the chunk size for each read in writeEntry, and so the largest chunk handed to progress
     * callbacks.
     */
    protected static int bufferSize = 4096;

    /**
     * Receives every event; when it is null, all notifications are dropped and prompt flags keep
     * their initial values.
     */
    TransferListener progressListener = null;

    protected static char fileSeparator = File.separatorChar;

    /**
     * Gives the initial overwrite answer passed to the listener in prepareFile before it may
     * change it.
     */
    protected boolean overwriteConfirm = true;

    protected boolean suppressPrompts = false;
    protected boolean overwriteReadonly = false;
    /**
     * Kept within 0..6 by setCompressionLevel.
     */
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

    public StreamingSink(Object owner) {
        super(owner);
        initialize(0);
    }

    protected int getFileAttributes(File file, boolean isDirectory) {
        return getFileAttributes(file, isDirectory, true);
    }

    /**
     * When trustDirectoryFlag is false, the caller's isDirectory is ignored and the file system is
     * asked. For example, a hidden, non-writable directory gives 16|2|1 = 19.
     */
    protected int getFileAttributes(File file, boolean isDirectory, boolean trustDirectoryFlag) {
        int attributes = 0;
        if (!trustDirectoryFlag) {
            isDirectory = file.isDirectory();
        }

        // attribute bits: 16 directory, 2 hidden, 1 read-only
        if (isDirectory)
            attributes |= 16;
        if (file.isHidden())
            attributes |= 2;
        if (!file.canWrite()) {
            attributes |= 1;
        }

        return attributes;
    }

    /**
     * Only the read-only bit (1) is acted on. The hidden and directory bits are ignored, and a
     * clear read-only bit does not make an existing file writable.
     */
    protected void applyFileAttributes(File file, int attributes) throws IOException {
        if ((attributes & 0x1) != 0)
            file.setReadOnly();
    }

    public boolean isWriteToFile() {
        return writeToFile;
    }

    public String getFileHashAlgorithm() {
        return fileHashAlgorithm;
    }

    protected void throwError(int code, String message) throws ProtocolException {
        resetState();
        throw new ProtocolException(code, message);
    }

    /**
     * A ProtocolException is rethrown as is so its code survives, and any other exception is
     * wrapped.
     */
    protected void rethrowError(Exception error) throws ProtocolException {
        resetState();
        if ((error instanceof ProtocolException)) {
            throw ((ProtocolException) error);
        }
        throw new ProtocolException(error);
    }

    protected void raiseError(String message, int code, int entryIndex, String path)
            throws ProtocolException {
        raiseErrorUnless(message, code, entryIndex, path, false);
    }

    /**
     * The listener sees a continue flag that starts true when prompts are suppressed or
     * continueOnError is set. It may flip the flag either way, and the error is thrown only if the
     * flag is false after the callback. With no listener, the starting value decides.
     */
    protected void raiseErrorUnless(String message, int code, int entryIndex, String path,
            boolean continueOnError) throws ProtocolException {
        boolean[] continueAnyway = new boolean[1];
        continueAnyway[0] = ((suppressPrompts) || (continueOnError));
        notifyError(message, code, entryIndex, path, continueAnyway);
        if (!continueAnyway[0])
            throw new ProtocolException(code, message);
    }

    private void resetState() {
    }

    /**
     * Puts the sink back into the given state with no transfer counted and no abort pending.
     */
    protected void initialize(int initialState) {
        state = initialState;
        aborted = false;
        lastPosition = 0L;
        bytesProcessed = 0L;
        totalSize = 0L;
    }

    /**
     * Closes out any current operation first, then makes the byte array the input. It clears
     * archiveName so the buffer, not a file, is the source.
     */
    protected void isTextSafe(byte[] data) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        finishStream();
        inputStream = new ByteArrayInputStream(data);
        archiveName = "";
    }

    public void setInputStream(InputStream stream) {
        inputStream = stream;
    }

    public void setOutputStream(OutputStream stream) {
        outputStream = stream;
    }

    /**
     * Errors from finish are swallowed, and state is forced to 0 even when finish fails.
     */
    protected void finishStream() {
        if (state != 0) {
            try {
                finish();
            } catch (IOException ignored) {
            }
        }
        state = 0;
    }

    protected abstract void finish() throws IOException;

    @Override
    public void onStateChanged(boolean forceSync) {
        // Finishes the stream only on a forced sync while the session is not yet done; failures
        // are ignored so the superclass notification still runs.
        if ((forceSync) && (!done)) {
            try {
                finish();
            } catch (Exception ignored) {
            }
        }
        super.onStateChanged(forceSync);
    }

    public boolean isFilenameCaseSensitive() {
        if (filenameCaseSensitivity == 0)
            return false;
        if (filenameCaseSensitivity == 1) {
            return true;
        }
        // With the default setting 2, this is true on '/' platforms and false on '\\' ones.
        return '/' == fileSeparator;
    }

    public long getBytesProcessed() {
        return bytesProcessed;
    }

    public void setBytesProcessed(long value) {
        bytesProcessed = value;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long value) {
        totalSize = value;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    /**
     * Clamps out-of-range values instead of rejecting them: 9 becomes 6 and -1 becomes 0.
     */
    public void setCompressionLevel(int level) throws ProtocolException {
        compressionLevel = level;
        if (compressionLevel < 0)
            compressionLevel = 0;
        if (compressionLevel > 6)
            compressionLevel = 6;
    }

    public void setSuppressPrompts(boolean enabled) {
        suppressPrompts = enabled;
    }

    public void setStreamingOutput(boolean enabled) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        streamingOutput = enabled;
    }

    public boolean isStreamingOutput() {
        return streamingOutput;
    }

    protected void setEncoding2(String encodingName) {
        encoding = encodingName;
    }

    public void setArchiveName(String fileName) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        archiveName = fileName;
    }

    public String getArchiveName() {
        return archiveName;
    }

    /**
     * Only sets the flag. writeEntry then keeps reading to drain the input but stops counting,
     * reporting and writing.
     */
    public void abort() throws ProtocolException {
        aborted = true;
    }

    /**
     * pathHolder is an in/out slot of one element, because the listener may replace the path
     * during overwrite confirmation. Returns whether the caller should write to the possibly
     * changed path.
     */
    boolean prepareFile(String[] pathHolder, int entryIndex, boolean append) throws IOException,
            ProtocolException {
        String originalPath = pathHolder[0];
        boolean proceed = false;
        // A target that does not exist is always allowed without asking the listener.
        if (!new File(pathHolder[0]).exists()) {
            proceed = true;
        } else {
            boolean[] overwrite = new boolean[1];
            overwrite[0] = overwriteConfirm;
            confirmOverwrite(pathHolder, overwrite);
            // Goes ahead if the listener either chose a different path or agreed to overwrite. For
            // example, changing "a.txt" to "a(1).txt" proceeds even when overwrite is false.
            proceed = (!originalPath.equals(pathHolder[0])) || (overwrite[0]);
        }

        File file = new File(pathHolder[0]);

        // A read-only target is deleted when overwriteReadonly is set. Otherwise the error 112
        // throws unless prompts are suppressed or the listener continues, and in that case the
        // file is skipped.
        if ((file.exists()) && (proceed) && (!file.canWrite())) {
            if (overwriteReadonly) {
                file.delete();
            } else {
                proceed = false;
                raiseError("File " + pathHolder[0] + " exists and is readonly.", 112, entryIndex,
                        pathHolder[0]);
            }
        }

        // Unless appending, opening and closing a FileOutputStream empties the file, so a shorter
        // new entry leaves no old bytes behind.
        if ((proceed) && (!append))
            try {
                new FileOutputStream(pathHolder[0]).close();
            } catch (IOException e) {
                raiseError("Unable to write file: " + ProtocolException.describe(e), 112,
                        entryIndex, pathHolder[0]);
                return false;
            }
        return proceed;
    }

    /**
     * Resets the byte count and abort flag before each operation. With no archive name, output
     * must go to a caller stream or a streaming listener, or the call fails with 119.
     */
    protected boolean prepareOutput() throws IOException, ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }

        bytesProcessed = 0L;
        aborted = false;
        if (archiveName.equals("")) {
            if ((outputStream == null) && (!streamingOutput)) {
                throwError(119, "No output would be produced. Specify an archive or enable streaming.");
            }

            return true;
        }

        // The archive goes through the same overwrite and read-only checks as entry files, using
        // entry index 0, and any rename chosen by the listener is kept as archiveName.
        try {
            String[] pathHolder = new String[1];
            pathHolder[0] = archiveName;
            boolean proceed = prepareFile(pathHolder, 0, false);
            archiveName = pathHolder[0];
            if (proceed) {
                createParentDirectories(archiveName);
            }
            return proceed;
        } catch (IOException e) {
            // rethrowError always throws, so the return below only satisfies the compiler.
            rethrowError(e);
        }
        return false;
    }

    /**
     * A path with no directory part needs nothing created. A missing directory that mkdirs cannot
     * create fails with 113.
     */
    protected void createParentDirectories(String path) throws ProtocolException {
        String directory = getDirectoryPart(path);

        if ((directory == null) || (directory.length() == 0)) {
            return;
        }

        if ((!new File(directory).exists()) && (!createDirectories(directory))) {
            throwError(113, "Failed to create necessary directories.");
        }
    }

    private boolean createDirectories(String path) {
        return new File(path).mkdirs();
    }

    /**
     * Copies one entry from input to its destination and returns false when the entry was skipped.
     * A caller-supplied output is used as given and never closed here. Otherwise a file is opened
     * only when a path is given and writeToFile is on; when neither applies, out stays null and
     * the bytes are only read and reported.
     */
    boolean writeEntry(String path, String entryName, InputStream input, long modifiedTime,
            int entryIndex, boolean append, OutputStream output) throws IOException, ProtocolException {
        // With no path and no streaming listener, there is nowhere for the data to go, so the
        // entry is skipped before input is touched.
        boolean noPath = path.equals("");
        boolean skip = (noPath) && (!streamingOutput);
        if (skip)
            return false;
        OutputStream out = output;

        if ((!path.equals("")) && (writeToFile) && (output == null)) {
            // Canonical paths are compared so that an entry such as "./x.zip" cannot overwrite the
            // archive "x.zip" while it is being read.
            if (!archiveName.equals("")) {
                boolean overwritesArchive = new File(path).getCanonicalPath().equals(
                        new File(archiveName).getCanonicalPath());
                if (overwritesArchive)
                    throw new IOException("Archive may not be overwritten when decompressing.");
            }
            String[] pathHolder = new String[1];
            pathHolder[0] = path;
            boolean proceed = prepareFile(pathHolder, entryIndex, append);
            path = pathHolder[0];

            if (!proceed)
                return false;
            out = new BufferedOutputStream(new FileOutputStream(path, append));
        }
        try {
            byte[] buffer = new byte[bufferSize];
            int i = 0;
            // bytes the stream reported as available up front, compared with the bytes actually read
            int j = 0;
            if (streaming) {
                j = input.available();
            }
            int k;
            // A read that returns 0 ends the loop just as EOF does.
            while ((k = input.read(buffer, 0, buffer.length)) > 0) {
                // After an abort, the loop keeps reading but skips everything else, so the input
                // is drained without output.
                if (aborted) {
                    continue;
                }
                // Streams that report their own position give bytesProcessed directly, unless a
                // subclass makes shouldTrackPosition true, in which case the bytes are counted
                // here.
                if (((input instanceof TimeMillisProvider)) && (!shouldTrackPosition())) {
                    TimeMillisProvider trackingStream = (TimeMillisProvider) input;
                    bytesProcessed = trackingStream.getPosition();
                } else {
                    bytesProcessed += k;
                }
                // Only with streaming output does the listener get the data; otherwise it gets
                // position and percent with no bytes.
                if (streamingOutput) {
                    reportProgress(buffer, k, entryName, bytesProcessed);
                } else {
                    reportProgress(null, 0, entryName, bytesProcessed);
                }

                i += k;
                if (out != null)
                    out.write(buffer, 0, k);
                waitMillis(0);
            }
            // An unknown total size means progress percentages stay 0, so one final 100% event is
            // sent to mark the entry complete.
            if (this.totalSize == 0L) {
                notifyProgress(EMPTY_BYTES, entryName, 0L, 100);
            }

            // For example, if 500 bytes were available up front but only 480 were read, error 156
            // is raised. It is thrown unless the listener sets the continue flag.
            if ((streaming) && (i != j) && (!aborted)) {
                boolean[] continueAnyway = new boolean[1];
                continueAnyway[0] = false;
                String message = "Unexpected EOF in archive.";
                notifyError(message, 156, entryIndex, path, continueAnyway);
                if (!continueAnyway[0])
                    throwError(156, message);
            }
        } catch (Exception error) {
            // Closes only a stream this method opened; a caller's output stays open. The error is
            // then rethrown.
            try {
                if ((out != null) && (output == null))
                    out.close();
            } catch (Exception closeError) {
            }
            rethrowError(error);
        }
        try {
            // Block and bzip2 inputs are left open here; every other input is closed, and closing
            // can report a CRC mismatch.
            if (!(input instanceof BlockInputStream) && !(input instanceof Bzip2InputStream)) {
                input.close();
            }
        } catch (ProtocolException checksumError) {
            try {
                if ((out != null) && (output == null))
                    out.close();
            } catch (Exception closeError) {
            }
            // Only a CRC failure (code 127) is turned into a listener-controlled error. Any other
            // ProtocolException from close propagates as is, and the check is skipped after an
            // abort.
            if (checksumError.getCode() != 127)
                throw checksumError;
            if (!aborted) {
                raiseError("The CRC checksum is incorrect.", 127, entryIndex, path);
            }

        }

        // The same condition that opened the file now closes it, so a caller's stream is never
        // closed here.
        if ((!path.equals("")) && (writeToFile) && (output == null)) {
            out.close();
            // A file left partial by an abort is removed when deleteOnAbort is set, and its time
            // is not set.
            if ((aborted) && (deleteOnAbort))
                try {
                    new File(path).delete();
                } catch (Exception deleteError) {
                }
            else if (preserveModifiedTime) {
                // A false result and an exception are both reported as error 128, which throws
                // unless the listener or suppressPrompts allows going on.
                try {
                    if (!new File(path).setLastModified(modifiedTime)) {
                        raiseError("Unable to set file date.", 128, entryIndex, path);
                    }

                } catch (Exception dateError) {
                    raiseError("Unable to set file date.", 128, entryIndex, path);
                }
            }
        }
        return true;
    }

    /**
     * Each setting name returns its current value as a string when queried, and otherwise stores
     * the new value and returns "". Names not matched here go to the superclass.
     */
    @Override
    protected String processConfig(PropertyReader setting) throws ProtocolException {
        if (setting.isNamed("encoding")) {
            if (setting.isQuery()) {
                return encoding;
            }
            setEncoding2(setting.getValue());
            return "";
        }

        if (setting.isNamed("overwritereadonlyfiles")) {
            if (setting.isQuery()) {
                return overwriteReadonly + "";
            }
            overwriteReadonly = setting.getBooleanValue();
            return "";
        }

        if (setting.isNamed("DeleteOnAbort")) {
            if (setting.isQuery()) {
                return deleteOnAbort + "";
            }
            deleteOnAbort = setting.getBooleanValue();
            return "";
        }

        if (setting.isNamed("CloseStreamAfterCompress")) {
            if (setting.isQuery()) {
                return closeStreamAfterCompress + "";
            }
            closeStreamAfterCompress = setting.getBooleanValue();
            return "";
        }

        if (setting.isNamed("CloseStreamAfterExtract")) {
            if (setting.isQuery()) {
                return closeStreamAfterExtract + "";
            }
            closeStreamAfterExtract = setting.getBooleanValue();
            return "";
        }

        if (setting.isNamed("WriteToFile")) {
            if (setting.isQuery()) {
                return writeToFile + "";
            }
            writeToFile = setting.getBooleanValue();
            return "";
        }

        if (setting.isNamed("PreserveModifiedTime")) {
            if (setting.isQuery()) {
                return preserveModifiedTime + "";
            }
            preserveModifiedTime = setting.getBooleanValue();
            return "";
        }

        if (setting.isNamed("fileHashAlgorithm")) {
            if (setting.isQuery()) {
                return fileHashAlgorithm + "";
            }
            fileHashAlgorithm = setting.getStringValue();
            return "";
        }

        if (setting.isNamed("CheckForFileLocks")) {
            if (setting.isQuery()) {
                return checkForFileLocks + "";
            }
            checkForFileLocks = setting.getBooleanValue();
            return "";
        }

        if (setting.isNamed("FilenamesCaseSensitive")) {
            if (setting.isQuery()) {
                return filenameCaseSensitivity + "";
            }
            filenameCaseSensitivity = setting.getIntValue();
            return "";
        }

        return super.processConfig(setting);
    }

    /**
     * Percent is 100 * position / totalSize, so 2048 of 8192 gives 25, and an unknown total gives
     * 0.
     */
    public void reportProgress(byte[] data, int length, String entryName, long position) {
        long percent = 0L;
        if (totalSize != 0L) {
            percent = 100L * position / totalSize;
        }
        // A short read is copied into an array of exact size so the listener sees only valid
        // bytes, for example 100 bytes out of a 4096-byte buffer. A full buffer is passed as is;
        // writeEntry reuses it on the next read, so a listener that keeps data must copy it.
        if ((length != 0) && (length < data.length)) {
            byte[] chunk = new byte[length];
            System.arraycopy(data, 0, chunk, 0, length);
            notifyProgress(chunk, entryName, position, (int) percent);
        } else {
            notifyProgress(data, entryName, position, (int) percent);
        }
    }

    protected void notifyProgress(byte[] data, String entryName, long position, int percent) {
        if (progressListener != null)
            progressListener.onChunk(data, entryName, position, percent);
    }

    /**
     * Overwrite and continue decisions come back through these one-element arrays, which the
     * listener may change.
     */
    public void confirmOverwrite(String[] pathHolder, boolean[] overwrite) {
        if (progressListener != null)
            progressListener.onHeaders(pathHolder, overwrite);
    }

    public void notifyError(String message, int code, int entryIndex, String path,
            boolean[] continueAnyway) {
        if (progressListener != null)
            progressListener.onStatus(message, code, entryIndex, path, continueAnyway);
    }

    public void notifyEvent(int eventCode, boolean[] cancel) {
        if (progressListener != null)
            progressListener.onFlags(eventCode, cancel);
    }

    public void setPercentComplete(int percent) {
        if (progressListener != null)
            progressListener.onCode(percent);
    }

    protected String toPlatformPath(String path) {
        return path.replace('/', fileSeparator);
    }

    /**
     * Drops everything up to the last colon, then uses '/'. For example, on a '\\' platform,
     * "C:\dir\a.txt" becomes "/dir/a.txt".
     */
    protected String fromPlatformPath(String path) {
        int colonIndex = path.lastIndexOf(':');
        if (colonIndex != -1) {
            path = path.substring(colonIndex + 1);
        }
        return path.replace(fileSeparator, '/');
    }

    /**
     * Accepts both '/' and '\\' whatever the platform.
     */
    protected String getDirectoryPart(String path) {
        int separatorIndex = lastSeparatorIndex(path);

        // A leading separator keeps the root, so "/a.txt" gives "/".
        if (separatorIndex == 0)
            return path.substring(0, 1);
        if (separatorIndex == -1) {
            return "";
        }
        // Keeps the separator after a drive colon, so "C:\a.txt" gives "C:\" and not "C:". A path
        // such as "dir/sub/a.txt" gives "dir/sub".
        if ((separatorIndex > 1) && (path.charAt(separatorIndex - 1) == ':')) {
            return path.substring(0, separatorIndex + 1);
        }
        return path.substring(0, separatorIndex);
    }

    /**
     * Turns escaped brackets back into plain ones, so "\[x\]" becomes "[x]".
     */
    protected String unescapeBrackets(String text) {
        return text.replace("\\[", "[").replace("\\]", "]");
    }

    /**
     * A path ending in a separator gives an empty name, and a path with no separator is returned
     * whole.
     */
    protected String getFileName(String path) {
        int separatorIndex = lastSeparatorIndex(path);
        if (separatorIndex == -1) {
            return path;
        }
        return path.substring(separatorIndex + 1);
    }

    /**
     * Uses whichever separator kind appears last, so "a/b\c" gives 3.
     */
    protected int lastSeparatorIndex(String path) {
        int backslashIndex = path.lastIndexOf('\\');
        int slashIndex = path.lastIndexOf('/');

        return backslashIndex > slashIndex ? backslashIndex : slashIndex;
    }

    /**
     * A subclass that returns true makes writeEntry count bytes itself instead of reading
     * position-reporting streams.
     */
    protected boolean shouldTrackPosition() {
        return false;
    }
}
