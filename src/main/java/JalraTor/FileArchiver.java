package JalraTor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for file archive components. Keeps the list of entries, the
 * include/exclude filters and the attribute filter, and drives the listing,
 * extraction and adding of entries. Subclasses implement processEntry,
 * openSource, closeSource and execute.
 */
abstract class FileArchiver extends StreamingSink {

    protected String baseDir = "";

    protected Vector entries = new Vector();

    protected boolean[] selected = new boolean[0];

    protected String targetDir = "";

    protected int attributes = 0;

    private boolean extractFilesOnly = false;

    protected boolean recursive;

    protected static int bufferSize2 = 256;

    /**
     * <p>
     * FileArchiver constructor.
     *
     * @param owner
     *            the component's owner.
     */
    public FileArchiver(Object owner) {
        super(owner);
        this.overwriteConfirm = true;
        this.recursive = true;
    }

    /**
     * <p>
     * Returns the entries of the archive.
     *
     * @return the entries of the archive
     */
    public Vector getFiles() {
        return this.entries;
    }

    /**
     * <p>
     * Sets the file name of the archive.
     *
     * @param value
     *            the file name of the archive.
     */
    @Override
    public void setArchiveName(String value) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        try {
            // reset entries in preparation for next read
            resetEntries();

            finishStream();

            // set the archive name
            super.setArchiveName(value);
        } catch (IOException ex) {
            rethrowError(ex);
        }
    }

    /**
     * <p>
     * This method Resets the current entries.
     */
    protected void resetEntries() throws IOException {
        for (int i = 0; i < this.entries.size(); i++) {
            ((TarEntry) this.entries.elementAt(i)).setLastModified(-1);
            ((TarEntry) this.entries.elementAt(i)).setFileLength(-1);
        }

    }

    /**
     * <p>
     * Sets the filter of files to exclude when selecting entries.
     *
     * @param value
     *            the exclusion filter, patterns separated by '|'.
     */
    public void createDirectories(String value) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        this.targetDir = value;
    }

    /**
     * <p>
     * Returns the filter of files to exclude when selecting entries.
     *
     * @return the exclusion filter.
     */
    public String getTargetDir() {
        return this.targetDir;
    }

    /**
     * <p>
     * Sets the attribute mask of files to be excluded: READONLY = 1,
     * HIDDEN = 2, SYSTEM = 4, ARCHIVE = 32.
     *
     * @param value
     *            files with any of these attribute bits set will be excluded
     */
    private void setAttributes(int value) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        this.attributes = value;
    }

    /**
     * <p>
     * Sets the excluded attributes from a string. If the string cannot be
     * parsed as a number, the letters H (hidden), S (system), A (archive) and
     * R (read-only) are recognized.
     *
     * @param value
     *            the excluded attributes
     */
    private void setAttributesFromString(String value) throws ProtocolException {
        try {
            setAttributes(FileAttributes.parse(value));
        } catch (Exception e) {
            int attr = 0;
            String vals = value.toUpperCase();
            if (vals.indexOf('H') != -1) {
                attr |= 2;
            }
            if (vals.indexOf('S') != -1) {
                attr |= 4;
            }
            if (vals.indexOf('A') != -1) {
                attr |= 32;
            }
            if (vals.indexOf('R') != -1) {
                attr |= 1;
            }
            setAttributes(attr);
        }
    }

    /**
     * <p>
     * Returns the excluded attributes as a string of the letters H, S, A and R.
     *
     * @return the excluded attributes as a string
     */
    public String getAttributesString() {
        String result = "";

        if ((this.attributes & 2) == 2) {
            result += "H";
        }
        if ((this.attributes & 4) == 4) {
            result += "S";
        }
        if ((this.attributes & 32) == 32) {
            result += "A";
        }
        if ((this.attributes & 1) == 1) {
            result += "R";
        }

        return result;
    }

    /**
     * Returns whether to extract files only and not directory structure.
     *
     * @return whether to extract files only and not directory structure.
     * @see #setExtractFilesOnly(boolean)
     */
    public boolean isExtractFilesOnly() {
        return this.extractFilesOnly;
    }

    /**
     * <p>
     * Sets whether to extract files only and not directory structure. If
     * <code>true</code>, directory paths are ignored and only file names are
     * used for the entries being processed.
     *
     * @param value
     *            whether to extract files only and not directory structure
     */
    public void setExtractFilesOnly(boolean value) {
        this.extractFilesOnly = value;
    }

    /**
     * Sets the overwrite flag.
     *
     * @param value
     *            the new value of the overwrite flag.
     * @see #isEnabled()
     */
    public void setEnabled(boolean value) throws ProtocolException {
        this.overwriteConfirm = value;
    }

    /**
     * Returns the overwrite flag.
     *
     * @return the overwrite flag
     * @see #setEnabled(boolean)
     */
    public boolean isEnabled() {
        return this.overwriteConfirm;
    }

    /**
     * Sets whether to add directories and files recursively or not.
     *
     * @param value
     *            whether to add directories and files recursively
     */
    public void setRecursive(boolean value) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        this.recursive = value;
    }

    public boolean isRecursive() {
        return this.recursive;
    }

    public void setBaseDir(String value) throws ProtocolException {
        this.baseDir = toPlatformPath(value);
        if (!value.equals("") && !endsWithSeparator(value)) {
            this.baseDir += fileSeparator;
        }
    }

    public String getBaseDir() {
        return this.baseDir;
    }

    /**
     * <p>
     * Gets or sets a keyed configuration value. Handles the keys
     * <b>excludedattributes</b>, <b>GuiAvailable</b> and
     * <b>ExtractFilesOnly</b>; other keys are passed to the superclass.
     *
     * @param param
     *            configuration key and value
     * @return the configuration value requested, or an empty string if this is a
     *         set.
     */
    @Override
    protected String processConfig(PropertyReader param) throws ProtocolException {

        if (param.isNamed("excludedattributes")) {
            if (param.isGet()) {
                return "" + getAttributesString();
            } else {
                this.setAttributesFromString(param.getValue());
                return "";
            }
        }

        if (param.isNamed("GuiAvailable")) {
            if (param.isGet()) {
                return "" + isOpen();
            } else {
                this.validateState(param.getBooleanValue());
                return "";
            }
        }

        if (param.isNamed("ExtractFilesOnly")) {
            if (param.isGet()) {
                return "" + isExtractFilesOnly();
            } else {
                this.setExtractFilesOnly(param.getBooleanValue());
                return "";
            }
        }

        return super.processConfig(param);
    }

    /**
     * <p>
     * Extracts the given stream to a file or to the given output stream,
     * according to the settings of the component.
     *
     * @param entityID
     *            the name of the entity being extracted.
     * @param localPath
     *            the path of the entity as stored in the archive.
     * @param is
     *            the input stream containing the data of the entity being
     *            extracted.
     * @param date
     *            the last modified time of the entity being extracted.
     * @param size
     *            the uncompressed size of the entity being extracted.
     * @param outstr
     *            the output stream receiving the data; null to write to a file.
     * @return true if the entity was extracted, otherwise false.
     * @throws ProtocolException
     *             if the entity being extracted could not be written.
     */
    protected boolean extractEntry(String entityID, String localPath, InputStream is, long date, int size,
            OutputStream outstr) throws ProtocolException {
        // Only a file write with a non-empty name is resolved against baseDir and checked against
        // existing directories; stream output and empty names go straight to writeEntry.
        if (!entityID.equals("") && this.writeToFile && outstr == null) {
            entityID = this.baseDir + entityID;
            createParentDirectories(entityID);

            // a directory of that name already exists
            if (isDirectory2(entityID)) {
                // An existing directory satisfies a directory entry (its archive path ends with
                // '/'), which only gets its time stamp restored; a file entry of the same name is
                // an error.
                if (!localPath.endsWith("/")) {
                    throw new ProtocolException(112,
                            "Can't write file " + entityID + ": a directory of that name already exists.");
                } else {
                    if (this.preserveModifiedTime) {
                        File fw = new File(entityID);
                        fw.setLastModified(date);
                    }
                    return true;
                }
            }
        }
        try {
            return this.writeEntry(entityID, localPath, is, date, size, false, outstr);
        } catch (IOException se) {
            rethrowError(se);
            return false;
        }
    }

    /**
     * <p>
     * Processes the entry at the given index.
     *
     * @param i
     *            the index of the entry to process
     */
    protected abstract void processEntry(int i) throws ProtocolException;

    /**
     * <p>
     * Returns true if the entry at the given index is to be skipped: it has no
     * file path, has an excluded attribute, is the archive itself, or matches
     * the exclusion filter.
     *
     * @param i
     *            the index of the entry being tested.
     */
    protected boolean isExcludedEntry(int i) throws IOException {
        // Entries without a file path are never skipped here; such an entry reaches the
        // data-stream branch of isSourceUnreadable or is reported as unreadable there.
        if (((TarEntry) this.entries.elementAt(i)).getFilePath().equals("")) {
            return false;
        }
        boolean result;
        // The entry's user id holds its attribute bits, so any overlap with the excluded mask
        // skips it.
        if ((this.attributes & ((TarEntry) this.entries.elementAt(i)).getUserId()) != 0) {
            return true;
        } else if (!archiveName.equals("") && new File(((TarEntry) this.entries.elementAt(i)).getFilePath())
                .getCanonicalPath().equals(new File(archiveName).getCanonicalPath())) {
            // if this matches the current archive, do not zip it.
            return true;
        } else {
            // targetDir holds the '|' separated exclusion filter, matched with canonicalized
            // directory parts.
            result = this
                    .matchesPattern(((TarEntry) this.entries.elementAt(i)).getFilePath(), this.targetDir, true);
            return result;
        }
    }

    /**
     * <p>
     * Checks whether the source of the entry at the given index cannot be read.
     *
     * @param source
     *            the path of the file to check.
     * @param i
     *            the index of the entry being tested.
     */
    protected boolean isSourceUnreadable(String source, int i) throws ProtocolException {
        // An entry fed from a data stream needs a name inside the archive because there is no file
        // path to derive one from.
        if (((TarEntry) this.entries.elementAt(i)).openDataStream() != null) {

            if ((((TarEntry) this.entries.elementAt(i)).getName()).length() == 0) {
                throw new ProtocolException(124,
                        "Must specify a compressed name when using the InputStream functionality.");
            }
            return false;
        } else {
            if (source.equals("")) {
                return true;
            } else if (new File(source).isDirectory()) {
                return false;
            } else {
                // Check for file locks
                try {
                    // A shared lock over the whole file range is tried and released again, which
                    // probes whether another process holds the file locked.
                    if (checkForFileLocks) {
                        FileInputStream fos = new FileInputStream(source);
                        FileChannel fc = null;
                        try {
                            fc = fos.getChannel();
                            FileLock lock = fc.tryLock(0, Long.MAX_VALUE, true);
                            if (lock == null) {
                                throw new IOException("File is locked by another process.");
                            }
                            lock.release();
                        } finally {
                            if (fc != null) {
                                fos.close();
                            }
                            if (fos != null) {
                                fos.close();
                            }
                        }
                    } else {
                        FileInputStream fis = new FileInputStream(source);
                        fis.close();
                    }
                    return false;
                } catch (IOException e) {
                    // The error is reported through raiseError instead of thrown, so the caller
                    // can skip this entry and go on with the rest.
                    raiseError("Could not open file for read.", 111, i, source);
                    return true;
                }
            }
        }
    }

    /**
     * <p>
     * If busy, throw an exception. Otherwise, mark which entries are to be
     * written and calculate the total size of those entries.
     *
     * @return true
     *
     * @throws IOException
     *             if an I/O error occurred while reading files off the disk.
     */
    protected boolean selectEntries() throws IOException, ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        finishStream();
        this.bytesProcessed = 0;
        this.totalSize = 0;

        // determine what files can be deflated
        if (selected.length < this.entries.size()) {
            selected = new boolean[this.entries.size()];
        }

        for (int i = 0; i < this.entries.size(); i++) {
            // Entries added without a name take the last part of their file path as the name,
            // before the exclusion test.
            if (((TarEntry) this.entries.elementAt(i)).getName().equals("")) {
                ((TarEntry) this.entries.elementAt(i)).setName(getFileName(((TarEntry) this.entries.elementAt(i))
                        .getFilePath()));
            }
            boolean continueproc = isExcludedEntry(i);
            selected[i] = !continueproc; // skip files that are excluded

            // increment the total size
            if (!continueproc) {
                if (((TarEntry) this.entries.elementAt(i)).openDataStream() != null) {
                    // For stream entries the size is what available() reports at this moment,
                    // which may be less than the full data length.
                    this.totalSize += (long) ((TarEntry) this.entries.elementAt(i)).openDataStream().available();
                } else {
                    this.totalSize += ((TarEntry) this.entries.elementAt(i)).getLength();
                }
            }
        }

        return true;
    }

    /**
     * Prepares the output and selects the entries to write.
     *
     * @return true if done, else false
     */
    @Override
    protected boolean prepareOutput() throws IOException, ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        finishStream();

        if (!super.prepareOutput()) {
            return false;
        }
        return selectEntries();
    }

    /**
     * Opens the archive before listing or extracting.
     */
    public abstract void execute() throws ProtocolException;

    /**
     * <p>
     * Processes the entries, either all of them or, when extracting, the
     * selected ones.
     *
     * @param simextract
     *            if true, extracts entries; otherwise, lists entries.
     */
    private void processEntries(boolean simextract) throws ProtocolException {

        // State 3 marks processing; errors raised while an entry fails are reported with state 1
        // and then state 3 is restored.
        state = 3;

        // process all of the selected entries
        for (int cur = 0; cur < this.entries.size() && !aborted; cur++) {
            boolean[] skip = {
                    simextract
                            // skip entries that were not selected
                            ? !selected[cur]
                            // listing processes every entry
                            : false };
            // With a base directory set and output written to files, an entry whose path would
            // resolve outside baseDir (for example "../x") is skipped and reported with code 136.
            if (!StringUtils3.isNullOrEmpty(baseDir) && !this.streamingOutput && !this.isWithinRoot(cur)) {
                skip[0] = true;
                raiseErrorUnless("File has relative path outside the root folder.", 136, cur,
                        ((TarEntry) this.entries.elementAt(cur)).getFilePath(), true);
            }

            // Listeners can change skip[0], which is why it is passed as a one-element array.
            notifyEvent(cur, skip);

            // The attribute mask is checked again here because listing does not go through
            // selectEntries.
            if (!skip[0] && (((TarEntry) this.entries.elementAt(cur)).getUserId() & this.attributes) == 0) {
                // prepare for processing a single entry
                beforeEntry(cur);

                try {
                    // modify filePath if extractFilesOnly true
                    if (isExtractFilesOnly()) {
                        ((TarEntry) this.entries.elementAt(cur)).setFilePath(getFileName(
                                ((TarEntry) this.entries.elementAt(cur)).getFilePath()));
                    }
                    processEntry(cur);
                } catch (ProtocolException ex) {
                    state = 1;
                    raiseError(ex.getMessage(), ex.getCode(), cur,
                            ((TarEntry) this.entries.elementAt(cur)).getFilePath());
                    state = 3;
                }

                setPercentComplete(cur);
            }
        }

        state = 1; // set it back to idle before we end
    }

    private boolean isWithinRoot(int cur) {
        String entryPath = ((TarEntry) this.entries.elementAt(cur)).getFilePath();
        if (!StringUtils3.isNullOrEmpty(entryPath)) {
            // An empty entry path counts as inside the root.
            entryPath = baseDir + entryPath;
            return isSubPath(baseDir, entryPath);
        } else {
            return true;
        }
    }

    protected boolean isNameWithinCurrentDir(int cur) {
        String entryName = ((TarEntry) this.entries.elementAt(cur)).getName();
        if (!StringUtils3.isNullOrEmpty(entryName)) {
            // Checks that the entry name, resolved against the current directory, does not escape
            // it.
            return isSubPath(".", "./" + entryName);
        } else {
            return true;
        }
    }

    /**
     * <p>
     * Determines whether the current system is Windows or not.
     *
     * @return true if Windows; else, false.
     */
    public static boolean isWindows() {
        return TimedSession.isOs("windows");
    }

    /**
     * <p>Checks whether the canonical path of entryPath starts with the canonical
     * path of parentFolder, ignoring case on Windows.
     * @param parentFolder the parent folder path to test against.
     * @param entryPath the child entry path to test against.
     * @return true if the child lies under the parent; else, false.
     */
    public static boolean isSubPath(String parentFolder, String entryPath) {
        File baseDirectory = new File(parentFolder);
        File entryFile = new File(entryPath);
        boolean result = false;
        try {
            String basePath = baseDirectory.getCanonicalPath();
            String childPath = entryFile.getCanonicalPath();
            if (isWindows()) {
                basePath = basePath.toLowerCase();
                childPath = childPath.toLowerCase();
            }
            // A match must end at a separator, so "/a/bc" does not count as under "/a/b".
            // Canonical paths resolve "..", so "/a/b/../c" does not count as under "/a/b".
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            result = childPath.equals(basePath) || childPath.startsWith(prefix);
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    protected void beforeEntry(int i) throws ProtocolException {
        ;
    }

    /**
     * <p>
     * Perform any setup necessary to start processing the source file.
     */
    protected abstract void openSource() throws IOException, ProtocolException;

    /**
     * <p>
     * Cleans up after processing the source file.
     */
    protected abstract void closeSource() throws IOException;

    /**
     * <p>
     * Opens the archive, selects the entries that will be processed, sets the
     * total size and processes the entries.
     *
     * @param simextract
     *            if true, extracts entries; otherwise, lists entries.
     * @param filter
     *            the file filter to match extracted entries against.
     */
    private void runOperation(boolean simextract, String filter) throws ProtocolException {
        try {
            this.aborted = false;
            if (isBusy()) {
                throwError(125, "Component is busy.");
            }
            // execute() opens the archive only when the component is not idle (state 1).
            if (state != 1) {
                execute();
            }
            openSource();
            this.bytesProcessed = 0;
            this.totalSize = 0;

            if (simextract) {
                // determine what files need to be extracted
                if (selected.length < this.entries.size()) {
                    selected = new boolean[this.entries.size()];
                }

                for (int i = 0; i < this.entries.size(); i++) {
                    // An entry is extracted when its name matches the requested filter and does
                    // not match the exclusion filter; its length counts toward the progress total.
                    selected[i] = this.matchesPattern(((TarEntry) this.entries.elementAt(i)).getName(),
                                    filter, false)
                                    && !matchesPattern(((TarEntry) this.entries.elementAt(i)).getName(),
                                            this.targetDir, false);
                    if (selected[i]) {
                        totalSize += ((TarEntry) this.entries.elementAt(i)).getLength();
                    }
                }
            } else {
                // compute and set the total size for later percentage reporting
                for (int i = 0; i < this.entries.size(); i++) {
                    totalSize += ((TarEntry) this.entries.elementAt(i)).getLength();
                }
            }
            processEntries(simextract);
            closeSource();
        } catch (Exception ex) {
            // Any failure drops all entries and closes the stream, so a half-read listing never
            // remains.
            this.entries.clear();
            finishStream();
            rethrowError(ex);
        }
    }

    public void listArchive() throws ProtocolException {
        runOperation(false, "");
    }

    public void extractTo(String path) throws ProtocolException {
        runOperation(true, path);
    }

    /**
     * <p>
     * Adds the specified file (or directory and, when recursing, its contents)
     * to the archive.
     *
     * @param filePath
     *            the path to the file to include in the archive.
     * @param relativeName
     *            the relative path to use within the archive.
     * @param paths
     *            the canonical paths already included, which are skipped.
     * @param file
     *            the file to include, or null to create it from
     *            <b>filePath</b> and determine isDir from it.
     * @param isDir
     *            specifies whether the entry is a directory or not.
     * @param mayRecurse
     *            specifies whether recursion can be performed.
     */
    protected void addEntry(String filePath, String relativeName, Vector paths, File file, boolean isDir,
            boolean mayRecurse) throws ProtocolException, IOException {

        if (file == null) {
            file = new File(filePath);
            isDir = file.isDirectory();
        }

        String fpc = file.getCanonicalPath();

        // if this matches the current archive, do not zip it.
        if (!archiveName.equals("") && fpc.equals(new File(archiveName).getCanonicalPath())) {
            return;
        }

        // if this file has already been included in the archive, skip it.
        if (paths.contains(fpc)) {
            return;
        }

        // exclude the directory itself if relPath is the empty string
        if (!(isDir && relativeName.length() <= 0)) {
            addNewEntry();
            if (isDir && !endsWithSeparator(relativeName)) {
                // directory names end with a forward slash
                relativeName = relativeName + '/';
            }
            ((TarEntry) entries.elementAt(entries.size() - 1)).setName(relativeName);
            ((TarEntry) entries.elementAt(entries.size() - 1)).setFilePath(filePath);
            int fileAttributes = getFileAttributes(file, isDir);
            ((TarEntry) entries.elementAt(entries.size() - 1)).setUserId(new FileAttributes(fileAttributes).getValue());
        }

        if (isDir && mayRecurse) {
            // list() returns null for unreadable directories, which ends the walk quietly.
            String[] items = file.getCanonicalFile().list();
            if (items == null) {
                return;
            }
            for (int i = 0; i < items.length; i++) {
                // Children are not passed the File, so isDir is recomputed for each of them.
                addEntry(withSeparator(filePath) + items[i], withSeparator(relativeName) + items[i], paths, null,
                        false, mayRecurse);
            }
        }
    }

    /**
     * Template method for subclasses to customize entry instantiation. This class's
     * implementation appends a default {@link TarEntry} to the archive.
     */
    protected void addNewEntry() {
        entries.add(new TarEntry());

    }

    /**
     * <p>
     * Guarantees <b>notDot</b> will end with a separator, appending the file
     * separator if needed.
     *
     * @param notDot
     *            the String to be normalized.
     * @return the normalized <b>notDot</b>, or an empty string if it is empty.
     */
    private static String withSeparator(String notDot) {
        if (notDot.length() == 0) {
            return "";
        }
        char notDot2 = notDot.charAt(notDot.length() - 1);
        if (notDot2 == fileSeparator || notDot2 == '/') {
            return notDot;
        } else {
            return notDot + fileSeparator;
        }
    }

    /**
     * <p>
     * Walks a folder (and, if recursive, its subdirectories) and adds each entry
     * that matches the passed filter.
     *
     * @param filter
     *            the file filter to match entries against.
     * @param folder
     *            the path of the directory whose contents should be walked.
     * @param relativePath
     *            the relative path to prefix to the entry names.
     * @param paths
     *            the canonical paths already included, which are skipped.
     */
    protected void addDirectoryContents(String filter, String folder, String relativePath, Vector paths)
            throws ProtocolException, IOException {
        if (folder.equals("")) {
            folder = ".";
        }

        // Only names are listed here; paths are rebuilt from the uncanonicalized folder so the
        // stored file paths keep the form the caller gave.
        String[] items = new File(folder).getCanonicalFile().list();
        String filePath = "";
        if (items == null) {
            return;
        }
        // add all matching entries in folder to the archive
        for (int i = 0; i < items.length; i++) {
            if (aborted) {
                return;
            }
            waitMillis(0);

            filePath = folder;
            char ending = folder.charAt(folder.length() - 1);
            if (ending != fileSeparator && ending != '/') {
                filePath += fileSeparator;
            }
            filePath += items[i];

            File f = new File(filePath);
            boolean isDir = f.isDirectory();
            if (isDir) {
                // With recursion off, subdirectories are neither added nor walked.
                if (recursive) {
                    // add the directory itself (if it matches)
                    if (matchesName(items[i], filter)) {
                        // mayRecurse is false because this method recurses by itself, which
                        // applies the filter at every level.
                        addEntry(filePath, relativePath + items[i] + '/', paths, f, isDir, false);
                    }
                    // recurse into it
                    addDirectoryContents(filter, filePath, relativePath + items[i] + '/', paths);
                }
            } else if (matchesName(items[i], filter)) {
                // add all files which match the filter
                addEntry(filePath, relativePath + items[i], paths, f, isDir, false);
            }
        }
    }

    /**
     * <p>
     * Adds the file named by <b>pattern</b>, or, if it has wildcards, the
     * matching files of its directory.
     *
     * @param pattern
     *            the file pattern to match paths against.
     * @param paths
     *            the canonical paths already included, which are skipped.
     */
    protected void addPath(String pattern, Vector paths) throws ProtocolException, IOException {

        if (!hasWildcard(pattern)) {
            // no wildcards: add the path itself
            addEntry(unescapeBrackets(pattern), getFileName(unescapeBrackets(pattern)), paths, null, false,
                    this.recursive);
        } else {
            addDirectoryContents(getFileName(pattern), getDirectoryPart(pattern), "", paths);
        }
    }

    /**
     * Canonical paths of existing entries let addEntry skip files that are already in the archive.
     */
    private Vector collectCanonicalPaths() throws IOException {
        Vector paths = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            paths.add(new File(((TarEntry) entries.elementAt(i)).getFilePath()).getCanonicalPath());
        }
        return paths;
    }

    public void addFiles(String fileSpec) throws ProtocolException {
        if (isBusy()) {
            throwError(125, "Component is busy.");
        }
        try {
            finishStream();
            Vector paths = collectCanonicalPaths();
            StringTokenizer fileSpecTokenizer = new StringTokenizer(fileSpec, "|");
            while (fileSpecTokenizer.hasMoreTokens()) {
                if (aborted) {
                    break;
                }
                addPath(fileSpecTokenizer.nextToken().trim(), paths);
            }
            // An abort during adding resets the whole component, including the entries added
            // before.
            if (aborted) {
                reset();
            }
        } catch (IOException ex) {
            rethrowError(ex);
        }
    }

    public void reset() throws ProtocolException {
        setArchiveName("");
        entries.clear();
        setAttributes(0);
        setSuppressPrompts(false);
        setStreamingOutput(false);
        createDirectories("");
        setBaseDir("");
        setEnabled(true);
        setRecursive(true);
        setEncoding2("");
        aborted = false;
    }

    @Override
    public void onStateChanged(boolean newState) {
        reset();
        super.onStateChanged(newState);
    }

    /**
     * <p>
     * Tests whether <b>fileName</b> matches one of the entries in <b>filter</b>.
     *
     * @param fileName
     *            the name of the file to match against <b>filter</b>. It may
     *            include a path.
     * @param filter
     *            the patterns, separated by '|', to match <b>fileName</b> against.
     * @param isSrc
     *            whether the directory parts are canonicalized before matching.
     * @return true if <b>fileName</b> matches one of the entries in
     *         <b>filter</b>, otherwise false.
     */
    protected boolean matchesPattern(String fileName, String filter, boolean isSrc) {
        boolean val = false;
        StringTokenizer st = new StringTokenizer(filter, "|");
        while (st.hasMoreTokens()) {
            String pattern = st.nextToken().trim();
            if (pattern.length() == 0) {
                continue;
            }
            // if isSrc, canonicalize the directory part of the pattern
            if (isSrc) {
                if (!getDirectoryPart(pattern).equals("")) {
                    try {
                        String canon = (new File(getDirectoryPart(pattern))).getCanonicalPath();
                        if (!endsWithSeparator(canon)) {
                            canon += fileSeparator;
                        }
                        pattern = canon + getFileName(pattern);
                    } catch (IOException ex) {
                        // could not resolve the file for whatever reason, continue
                        continue;
                    }
                }
                // same handling for the file name, which may have ./ or ../ in the path
                if (!getDirectoryPart(fileName).equals("")) {
                    try {
                        String canon = (new File(getDirectoryPart(fileName))).getCanonicalPath();
                        if (!endsWithSeparator(canon)) {
                            canon += fileSeparator;
                        }
                        fileName = canon + getFileName(fileName);
                    } catch (IOException ex) {
                        // could not resolve the file for whatever reason, continue
                        continue;
                    }
                }
            }
            // exact match on full names
            if (pathsEqual(fileName, pattern)) {
                return true;
            }
            // pattern may refer to a directory, and if so, matches any file underneath
            if (endsWithSeparator(pattern)) {
                // A directory pattern such as "dir/" matches "dir/a.txt" by prefix, and matches
                // "dir" itself by appending a separator.
                if (pattern.length() <= fileName.length()) {
                    if (pathsEqual(fileName.substring(0, pattern.length()), pattern)) {
                        return true;
                    }
                } else if (!endsWithSeparator(fileName)) {
                    // extend fileName with slash if not already there
                    if (pathsEqual(fileName + "\\", pattern) || pathsEqual(fileName + "/", pattern)) {
                        return true;
                    }
                }
            }
            String patternFilename = getFileName(pattern);
            if (!patternFilename.equals(pattern)) {
                // if pattern has a directory part, require 1. equal dir names; or 2. recursing into subdirs with a wildcard pattern, then compare file names
                if (pathsEqual(getDirectoryPart(pattern), getDirectoryPart(fileName))
                        || (recursive && startsWithPath(getDirectoryPart(fileName), getDirectoryPart(pattern))
                                && hasWildcard(pattern))) {
                    String fileFilename = getFileName(fileName);
                    if (fileFilename.length() > 0 && matchesName(fileFilename, patternFilename)) {
                        return true;
                    }
                }
            } else {
                // pattern is a file name; beyond the exact match above, only wildcards match
                if (hasWildcard(pattern)) {
                    if (matchesName(getFileName(fileName), pattern)) {
                        return true;
                    }
                }
            }
        }
        return val;
    }

    protected boolean pathsEqual(String a, String b) {
        // compare with '/' separators, ignoring case unless case sensitive
        a = a.replace(fileSeparator, '/');
        b = b.replace(fileSeparator, '/');
        if (!isFilenameCaseSensitive()) {
            a = a.toUpperCase();
            b = b.toUpperCase();
        }
        return a.equals(b);
    }

    protected boolean startsWithPath(String a, String b) {
        // true if a starts with b
        if (!isFilenameCaseSensitive()) {
            // Separators are not normalized here, unlike in pathsEqual.
            a = a.toUpperCase();
            b = b.toUpperCase();
        }
        return a.startsWith(b);
    }

    protected boolean matchesName(String filename, String filter) {
        // ignore case unless case sensitive
        if (!isFilenameCaseSensitive()) {
            filename = filename.toUpperCase();
            filter = filter.toUpperCase();
        }
        return WildcardMatcher.matchesWildcard(filename, filter);
    }

    protected boolean hasWildcard(String filter) {
        // '?', '*' and an unescaped '[' are wildcards
        boolean val = false;
        for (int i = 0; i < filter.length(); i++) {
            char cur = filter.charAt(i);
            if (cur == '?' || cur == '*') {
                val = true;
                break;
            } else if (cur == '[') {
                // A bracket preceded by a backslash is literal and does not make a wildcard.
                if (i == 0 || filter.charAt(i - 1) != '\\') {
                    val = true;
                    break;
                }
            }
        }
        return val;
    }

    protected boolean isDirectory2(String outPath) {
        return new File(outPath).isDirectory();
    }

    protected boolean endsWithSeparator(String str) {
        if (str.length() == 0) {
            return false;
        }
        char sep = str.charAt(str.length() - 1);
        return sep == '/' || sep == '\\';
    }

    @Override
    protected boolean shouldTrackPosition() {
        return true;
    }

}
