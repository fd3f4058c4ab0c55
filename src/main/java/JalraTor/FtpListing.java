/*
 * Builds FTP directory-listing replies for LIST, NLST, MLSD and MLST, either from the local file
 * system (listDirectory) or from a flat vector of already gathered entries (formatListing), and
 * adds path and timestamp helpers around them. For LIST and MLSD, both listing methods treat a
 * wildcard in the last path segment as a name filter passed to StringUtils3.wildcardMatch. Both
 * build LIST lines by first filling parallel column vectors and then padding owner and group to
 * the widest value. listDirectory reports through one-element out arrays, while formatListing
 * returns the text and logs skipped entries to the given MessageLogger.
 */
package JalraTor;

import java.io.File;
import java.util.Date;
import java.util.Vector;

class FtpListing {
    /**
     * Indexed by one digit from permissionString; entry k is the rwx triplet for the bits of k, so
     * 5 gives "r-x" and 6 gives "rw-".
     */
    private static final String[] permissionChars = new String[]{"---", "--x", "-w-", "-wx", "r--", "r-x", "rw-", "rwx", "---", "--x"};

    /**
     * Writes the reply to outData[0], or on failure sets errCode[0] to 303 and errDesc[0]; each
     * out array needs at least one slot. rootPath is the physical path and requestPath the
     * client-visible one, and the wildcard fallback assumes rootPath ends with the same trailing
     * text as requestPath. For an existing directory with a format other than the four handled,
     * nothing is written.
     */
    public static void listDirectory(String rootPath, String requestPath, String format, String lineBreak, String[] outData, FileInfoSource fileInfoSrc, int maxDirAge, int[] errCode, String[] errDesc) {
        String NAMEPATTERN = "";
        int pos = requestPath.lastIndexOf("/");
        if (pos >= 0 && (format.equals("LIST") || format.equals("MLSD"))) {
            String dirInnerPath = requestPath.substring(0, pos);
            String dirRealPath = rootPath.substring(0, rootPath.length() - (requestPath.length() - dirInnerPath.length()));
            String namePattern = requestPath.substring(pos + 1);
            // A name counts as a pattern if it has '*' or '?', or a '[' followed later by ']';
            // "a]b[" does not qualify because its ']' comes first.
            if (namePattern.contains("*") || namePattern.contains("?") || namePattern.indexOf("[") >= 0 && namePattern.indexOf("]") > namePattern.indexOf("[")) {
                File normalPath = new File(rootPath);
                if (!normalPath.exists()) {
                    File filePath = new File(dirRealPath);
                    if (filePath.exists()) {
                        rootPath = dirRealPath;
                        requestPath = dirInnerPath;
                        NAMEPATTERN = namePattern;
                        // Stripping the last segment of a path like "/x" leaves an empty string,
                        // which is mapped back to "/".
                        if (rootPath.length() == 0) {
                            rootPath = "/";
                        }
                        if (requestPath.length() == 0) {
                            requestPath = "/";
                        }
                    }
                }
            }
        }
        // From here rootPath and requestPath may name the parent directory chosen by the wildcard
        // fallback.
        File rootFile = new File(rootPath);
        if (!rootFile.exists()) {
            errCode[0] = 303;
            errDesc[0] = "The directory \"" + rootPath + "\" does not exist.";
        } else if (!rootFile.isFile() || format.equals("MLST")) {
            StringBuffer strb = new StringBuffer();
            if (format.equals("MLST")) {
                // The MLST reply is a "250-" start line, one fact line led by a space with a UTC
                // yyyyMMddHHmmss time, and a closing "250 End" with no trailing line break.
                String strModifiedTime = new DateFormatter(rootFile.lastModified()).formatUtc("yyyyMMddHHmmss");
                strb.append("250-Listing " + requestPath + lineBreak);
                if (rootFile.isDirectory()) {
                    strb.append(" type=dir;modify=" + strModifiedTime + "; " + requestPath + lineBreak);
                } else {
                    strb.append(" type=file;size=" + rootFile.length() + ";modify=" + strModifiedTime + "; " + requestPath + lineBreak);
                }
                strb.append("250 End");
                outData[0] = strb.toString();
            } else {
                // listFiles returns null on an I/O error; that is treated as an empty directory.
                File[] listFile = rootFile.listFiles();
                if (listFile == null) {
                    listFile = new File[0];
                }
                // NLST emits bare names, one per line, without a pattern filter, because
                // NAMEPATTERN is only set for LIST and MLSD.
                if (format.equals("NLST")) {
                    for(int i = 0; i < listFile.length; ++i) {
                        strb.append(listFile[i].getName());
                        strb.append(lineBreak);
                    }
                    outData[0] = strb.toString();
                } else if (format.equals("MLSD")) {
                    for(int i = 0; i < listFile.length; ++i) {
                        // An empty NAMEPATTERN keeps every entry. Each kept entry becomes one line
                        // such as "type=file;size=120;modify=<14 digits>; a.txt", and directories
                        // omit the size fact.
                        if (NAMEPATTERN.length() <= 0 || StringUtils3.wildcardMatch(NAMEPATTERN, listFile[i].getName(), false)) {
                            strb.append("type=");
                            if (listFile[i].isFile()) {
                                strb.append("file;");
                                strb.append("size=" + listFile[i].length() + ";");
                            } else {
                                strb.append("dir;");
                            }

                            strb.append("modify=");
                            strb.append(new DateFormatter(listFile[i].lastModified()).formatUtc("yyyyMMddHHmmss"));
                            strb.append("; " + listFile[i].getName());
                            strb.append(lineBreak);
                        }
                    }
                    outData[0] = strb.toString();
                } else if (format.equals("LIST")) {
                    // maxDirAge is in days: 7 gives 7*24*3600*1000 = 604800000 ms, and a negative
                    // value selects 2592000000 ms, which is 30 days. Entries younger than this
                    // show a time of day, older ones a year. With 0, only modification times in
                    // the future get the time form.
                    long TIMELIMITER = maxDirAge >= 0 ? (long)maxDirAge * 24L * 3600L * 1000L : 2592000000L;
                    Vector<String> modes = new Vector();
                    Vector<String> owners = new Vector();
                    Vector<String> groups = new Vector();
                    Vector<String> sizes = new Vector();
                    Vector<String> dates = new Vector();
                    Vector<String> names = new Vector();
                    TextBuffer sb = new TextBuffer();
                    // The vectors grow in step, one element each per kept entry, so index i across
                    // all of them describes the same entry.
                    for(int i = 0; i < listFile.length; ++i) {
                        if (NAMEPATTERN.length() <= 0 || StringUtils3.wildcardMatch(NAMEPATTERN, listFile[i].getName(), false)) {
                            addEntryInfo(listFile[i], fileInfoSrc, modes, owners, groups);
                            // Directories report size 0.
                            sizes.add("" + (listFile[i].isFile() ? listFile[i].length() : 0L));
                            // The double space makes the year form 12 characters wide, the same as
                            // the HH:mm form, so the name column stays aligned.
                            String dateStr = "MMM dd  yyyy";
                            if (System.currentTimeMillis() - listFile[i].lastModified() < TIMELIMITER) {
                                dateStr = "MMM dd HH:mm";
                            }

                            dates.add(new DateFormatter(listFile[i].lastModified()).formatUtc(dateStr));
                            names.add(listFile[i].getName());
                        }
                    }

                    int ownerWidth = maxLength(owners);
                    int groupWidth = maxLength(groups);
                    // The link count is fixed at 1 and size is right-aligned to 20 characters.
                    // Owner and group are right-aligned to their widest value: with owners "ftp"
                    // and "root" the field is %4s, so "ftp" gets one leading space.
                    String fmtStr = "%s 1 %" + ownerWidth + "s %" + groupWidth + "s %20s %s %s" + lineBreak;
                    for(int i = 0; i < modes.size(); ++i) {
                        sb.appendFormat(fmtStr, modes.get(i), owners.get(i), groups.get(i), sizes.get(i), dates.get(i), names.get(i));
                    }

                    outData[0] = sb.getText();
                }
            }
        } else {
            // Reached only for an existing plain file with a format other than MLST.
            errCode[0] = 303;
            errDesc[0] = "The \"" + rootPath + "\" is a file, not a directory.";
        }
    }

    /**
     * DIRENTRIES holds six consecutive String slots per entry, so its size must be a multiple of
     * 6. This method never touches the file system; it only filters and formats, and it returns an
     * empty string for unknown commands.
     */
    public static String formatListing(String command, String requestPath, String lineBreak, FileInfoSource fileInfoSrc, Vector DIRENTRIES, int maxDirAge, MessageLogger parent) throws DataFormatException {
        // each entry spans LISTFIELDCOUNT values: name, size, modify time, is-file flag, permission, facts
        int LISTFIELDCOUNT = 6;
        String NAMEPATTERN = "";
        int pos = requestPath.lastIndexOf("/");
        // Same wildcard test as listDirectory, but the pattern is taken without probing any path,
        // since there is none to check.
        if (pos >= 0 && (command.equals("LIST") || command.equals("MLSD"))) {
            String namePattern = requestPath.substring(pos + 1);
            if (namePattern.contains("*") || namePattern.contains("?") || namePattern.indexOf("[") >= 0 && namePattern.indexOf("]") > namePattern.indexOf("[")) {
                NAMEPATTERN = namePattern;
            }
        }

        StringBuffer strb = new StringBuffer();
        // MLST picks the first entry whose name equals the last segment of requestPath, while the
        // reply echoes the full requestPath. With no match the reply is a single 550 line.
        if (command.equals("MLST")) {
            String listName = requestPath;
            String strModifiedTime = "";
            boolean is_file = true;
            boolean found = false;
            if (pos >= 0) {
                listName = listName.substring(pos + 1);
            }

            String strList;
            for(int i = 0; i < DIRENTRIES.size(); i += LISTFIELDCOUNT) {
                strList = (String)DIRENTRIES.get(i);
                String strListData = (String)DIRENTRIES.get(i + 1);
                strModifiedTime = (String)DIRENTRIES.get(i + 2);
                // The flag is compared case-insensitively with "true"; any other text means a
                // directory.
                is_file = "true".equals(((String)DIRENTRIES.get(i + 3)).toLowerCase());
                if (strList.equals(listName)) {
                    found = true;
                    strb.append("250-Listing " + requestPath + lineBreak);
                    if (!is_file) {
                        strb.append(" type=dir;modify=" + strModifiedTime + "; " + requestPath + lineBreak);
                    } else {
                        strb.append(" type=file;size=" + strListData + ";modify=" + strModifiedTime + "; " + requestPath + lineBreak);
                    }

                    strb.append("250 End");
                    break;
                }
            }

            if (!found) {
                strb.delete(0, strb.length());
                strb.append("550 File or directory not found.");
            }

            return strb.toString();
        } else {
            if (command.equals("NLST")) {
                for(int i = 0; i < DIRENTRIES.size(); i += LISTFIELDCOUNT) {
                    String strList = (String)DIRENTRIES.get(i);
                    strb.append(strList);
                    strb.append(lineBreak);
                }

                return strb.toString();
            } else if (command.equals("MLSD")) {
                for(int i = 0; i < DIRENTRIES.size(); i += LISTFIELDCOUNT) {
                    String strListName = (String)DIRENTRIES.get(i);
                    String strListData = (String)DIRENTRIES.get(i + 1);
                    String strModifiedTime = (String)DIRENTRIES.get(i + 2);
                    boolean is_file = "true".equals(((String)DIRENTRIES.get(i + 3)).toLowerCase());
                    if (NAMEPATTERN.length() <= 0 || StringUtils3.wildcardMatch(NAMEPATTERN, strListName, false)) {
                        strb.append("type=");
                        if (is_file) {
                            strb.append("file;");
                            strb.append("size=" + strListData + ";");
                        } else {
                            strb.append("dir;");
                        }

                        strb.append("modify=");
                        strb.append(strModifiedTime);
                        strb.append("; " + strListName + lineBreak);
                    }
                }

                return strb.toString();
            } else if (!command.equals("LIST")) {
                return "";
            } else {
                // Same day-based age rule as listDirectory.
                long TIMELIMITER = maxDirAge >= 0 ? (long)maxDirAge * 24L * 3600L * 1000L : 2592000000L;
                Vector<String> modes = new Vector();
                Vector<String> linkCounts = new Vector();
                Vector<String> owners = new Vector();
                Vector<String> groups = new Vector();
                Vector<String> sizes = new Vector();
                Vector<String> dates = new Vector();
                Vector<String> names = new Vector();
                TextBuffer sb = new TextBuffer();

                for(int i = 0; i < DIRENTRIES.size(); i += LISTFIELDCOUNT) {
                    String strListName = (String)DIRENTRIES.get(i);
                    String strListData = (String)DIRENTRIES.get(i + 1);
                    String strModifiedTime = (String)DIRENTRIES.get(i + 2);
                    boolean is_file = "true".equals(((String)DIRENTRIES.get(i + 3)).toLowerCase());
                    // The permission slot holds digits read as owner, group and other, such as
                    // "644". If permissionString rejects the value, the entry is logged with code
                    // 202 and skipped.
                    int nMod = (int)StringUtils3.parseLong((String)DIRENTRIES.get(i + 4));
                    String strOwner = (String)DIRENTRIES.get(i + 5);
                    String strPerm = permissionString(nMod);
                    if (strPerm == null) {
                        parent.log(202, "The DirEntry \"" + strListName + "\" has an invalid permission value \"" + nMod + "\", ignore it.");
                    } else {
                        // Only exactly 14 digits are accepted; any other timestamp gets the entry
                        // logged and skipped before the pattern test.
                        DateFormatter dt = parseTimestamp(strModifiedTime);
                        if (dt == null) {
                            parent.log(202, "The DirEntry \"" + strListName + "\" has an invalid modified time string \"" + strModifiedTime + "\", ignore it.");
                        } else if (NAMEPATTERN.length() <= 0 || StringUtils3.wildcardMatch(NAMEPATTERN, strListName, false)) {
                            // Defaults come from the type flag and fileInfoSrc; parseEntryFacts
                            // then overrides them from the sixth slot and passes results back
                            // through these one-element arrays.
                            char[] fileType = new char[]{is_file ? '-' : 'd'};
                            int[] nlink = new int[]{1};
                            String[] owner = new String[]{fileInfoSrc.getOwner()};
                            String[] ownergroup = new String[]{fileInfoSrc.getOwnerGroup()};
                            String[] linkname = new String[]{""};
                            parseEntryFacts(strOwner, fileType, nlink, owner, ownergroup, linkname);
                            linkCounts.add(nlink[0] + "");
                            owners.add(owner[0]);
                            groups.add(ownergroup[0]);
                            sizes.add(is_file ? strListData : "0");
                            modes.add(fileType[0] + strPerm);
                            // A link target is shown in ls style, e.g. "lnk -> target".
                            if (linkname[0].length() > 0) {
                                strListName = strListName + " -> " + linkname[0];
                            }

                            String dateStr = "MMM dd  yyyy";
                            // Age and text come from the parsed DateFormatter here, because the
                            // time arrives as a string rather than from a File.
                            if (System.currentTimeMillis() - dt.getUtcMillis() < TIMELIMITER) {
                                dateStr = "MMM dd HH:mm";
                            }

                            dates.add(dt.format(dateStr));
                            names.add(strListName);
                        }
                    }
                }

                // Unlike listDirectory, the link-count column is also padded to its widest value;
                // counts 1 and 12 give %2s.
                int linkCountWidth = maxLength(linkCounts);
                int ownerWidth = maxLength(owners);
                int groupWidth = maxLength(groups);
                String fmtStr = "%s %" + linkCountWidth + "s %" + ownerWidth + "s %" + groupWidth + "s %20s %s %s" + lineBreak;

                for(int i = 0; i < modes.size(); ++i) {
                    sb.appendFormat(fmtStr, modes.get(i), linkCounts.get(i), owners.get(i), groups.get(i), sizes.get(i), dates.get(i), names.get(i));
                }

                return sb.getText();
            }
        }
    }

    /**
     * Maps a client path under prefix onto rootPath. With prefix "/home" and logicalPath
     * "/home/docs/a.txt", the trimmed remainder "/docs/a.txt" loses one leading separator, and
     * "docs/a.txt" is combined with rootPath's absolute form. Returns "" for an empty prefix or a
     * path outside it.
     */
    public static String resolvePath(String rootPath, String prefix, String logicalPath) {
        if (prefix.length() <= 0 || !logicalPath.startsWith(prefix)) {
            return "";
        }
        String phyPath = logicalPath.substring(prefix.length()).trim();
        if (phyPath.startsWith("/")) {
            if (phyPath.length() == 1) {
                phyPath = "";
            } else {
                phyPath = phyPath.substring(1);
            }
        } else if (phyPath.startsWith("\\")) {
            if (phyPath.length() == 1) {
                phyPath = "";
            } else {
                phyPath = phyPath.substring(1);
            }
        }

        phyPath = StringUtils3.combinePath(new File(rootPath).getAbsolutePath(), phyPath);
        return phyPath;
    }

    /**
     * When rootPath is empty, any path under prefix counts as a directory because there is no
     * physical tree to check; otherwise the resolved path must be an existing directory.
     */
    public static boolean isDirectoryPath(String rootPath, String prefix, String pPath) {
        if (pPath.startsWith(prefix)) {
            if (StringUtils3.isEmpty(rootPath)) {
                return true;
            } else {
                String filePath = resolvePath(rootPath, prefix, pPath);
                File file = new File(filePath);
                return file.isDirectory();
            }
        } else {
            return false;
        }
    }

    /**
     * An absolute expValue is returned as given, with no "." or ".." resolution. A relative one is
     * joined to basePath with exactly one '/' and then resolved by segments.
     */
    public static String normalizePath(String basePath, String expValue) {
        String result = "";
        if (expValue.startsWith("/")) {
            result = expValue;
        } else {
            boolean hasChanged = false;
            if (basePath.endsWith("/")) {
                result = basePath + expValue;
            } else {
                result = basePath + "/" + expValue;
            }

            String[] strArray = StringUtils3.split(result, false, "/", true);

            // Resolved segments are set to null in place. A ".." cancels the closest earlier
            // segment that is still present and not itself "..", so a, b, .., c becomes a, c. A
            // ".." with nothing left to cancel stays.
            for(int i = 0; i < strArray.length; ++i) {
                if (strArray[i].equals(".")) {
                    strArray[i] = null;
                    hasChanged = true;
                } else if (strArray[i].equals("..")) {
                    for(int j = i - 1; j >= 0; --j) {
                        if (strArray[j] != null && !strArray[j].equals("..")) {
                            strArray[j] = null;
                            strArray[i] = null;
                            hasChanged = true;
                            break;
                        }
                    }
                }
            }

            // If nothing was removed, the joined string is returned untouched, keeping its
            // original separators.
            if (!hasChanged) {
                return result;
            } else {
                StringBuffer strval = new StringBuffer();
                if (result.startsWith("/")) {
                    strval.append("/");
                }

                for(int i = 0; i < strArray.length; ++i) {
                    if (strArray[i] != null) {
                        strval.append(strArray[i]);
                        strval.append("/");
                    }
                }

                String normalized = strval.toString();
                // Every kept segment was followed by "/", so that last slash is dropped unless the
                // joined path ended with "/" or only the root remains.
                if (!result.endsWith("/") && !normalized.equals("/")) {
                    normalized = normalized.substring(0, normalized.length() - 1);
                }

                return normalized;
            }
        }

        return result;
    }

    /**
     * Sets the modification time of an existing regular file from yyyyMMddHHmmss (14 characters)
     * or yyyyMMddHHmmss.SSS (18 characters). On any failure, the reason goes to error[0] and the
     * method returns false.
     */
    public static boolean setModifiedTime(String filePath, String strModifiedTime, String[] error) {
        File file = new File(filePath);
        if (!file.isFile()) {
            error[0] = "The file \"" + filePath + "\" does not exist.";
            return false;
        } else if (strModifiedTime.length() != 14 && strModifiedTime.length() != 18) {
            error[0] = "Invalid time value \"" + strModifiedTime + "\"; it should be in the format of 'yyyyMMddHHmmss' or '" + "yyyyMMddHHmmss.SSS" + "'.";
            return false;
        } else {
            try {
                // Any exception from parsing or setting the time is caught below and turned into
                // the error text.
                Date date = DateFormatter.parseAnyOf(strModifiedTime, new String[]{"yyyyMMddHHmmss", "yyyyMMddHHmmss.SSS"}, false);
                file.setLastModified(toUnixMillis(date));
                return true;
            } catch (Exception expe) {
                error[0] = DriverException2.toMessage(expe);
                return false;
            }
        }
    }

    /**
     * Tries numbers 0, 1, 2 and up between stem and extension until a name does not exist:
     * "out.txt" yields "out0.txt", then "out1.txt". The returned File is not created.
     * postfixName[0] receives the extension with its dot, and numberOut[0] the number used.
     */
    public static File createUniqueFile(String baseFile, String[] postfixName, String[] numberOut) {
        int postfix = 0;
        String POSTFIXNAME = baseFile;
        String TMPFILEPATH = baseFile;
        String extName = "";
        int i = baseFile.lastIndexOf(".");
        // The dot starts an extension only if it lies after the last separator and not at index 0,
        // so "dir.v2/log" gives "dir.v2/log0" and ".cfg" gives ".cfg0".
        if (i > 0 && i > Math.max(baseFile.lastIndexOf('/'), baseFile.lastIndexOf(File.separatorChar))) {
            TMPFILEPATH = baseFile.substring(0, i);
            extName = baseFile.substring(i);
        }

        while(true) {
            POSTFIXNAME = TMPFILEPATH + postfix + extName;
            File targetFile = new File(POSTFIXNAME);
            if (!targetFile.exists()) {
                postfixName[0] = extName;
                numberOut[0] = postfix + "";
                return new File(POSTFIXNAME);
            }

            ++postfix;
        }
    }

    /**
     * new Date(70, 0, 1) uses the deprecated constructor, which interprets its fields in the
     * default time zone. The result is therefore getTime() shifted by that zone's offset at that
     * instant, and equals getTime() when the zone is UTC.
     */
    public static long toUnixMillis(Date d) {
        Date TimeBeforeEpoch = new Date(70, 0, 1);
        return d.getTime() - TimeBeforeEpoch.getTime();
    }

    /**
     * Reads the three lowest decimal digits as owner, group and other: 755 gives "rwxr-xr-x" and
     * 640 gives "rw-r-----". Returns null for negatives, values of 1000 or more, and any digit 8
     * or 9, such as 758.
     */
    public static String permissionString(int which) {
        if (which < 0) {
            return null;
        } else {
            int xb = which % 10;
            int gb = which / 10 % 10;
            int ub = which / 100 % 10;
            if (which / 1000 != 0) {
                return null;
            } else if (xb >= 0 && gb >= 0 && ub >= 0 && xb <= 7 && gb <= 7 && ub <= 7) {
                return permissionChars[ub] + permissionChars[gb] + permissionChars[xb];
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null instead of throwing for anything other than exactly 14 ASCII digits, or for a
     * value the DateFormatter constructor rejects.
     */
    public static DateFormatter parseTimestamp(String strModifiedTime) {
        if (strModifiedTime.length() != 14) {
            return null;
        } else {
            for(int i = 0; i < strModifiedTime.length(); ++i) {
                if (strModifiedTime.charAt(i) < '0' || strModifiedTime.charAt(i) > '9') {
                    return null;
                }
            }

            try {
                return new DateFormatter(strModifiedTime, "yyyyMMddHHmmss");
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Returns 0 for an empty vector; in that case the LIST loops have no rows, so the format
     * string built from it is never applied.
     */
    private static int maxLength(Vector stringSet) {
        int maxlen = 0;

        for(int i = 0; i < stringSet.size(); ++i) {
            if (stringSet.get(i).toString().length() > maxlen) {
                maxlen = stringSet.get(i).toString().length();
            }
        }

        return maxlen;
    }

    /**
     * Every entry gets the same owner and group from fileInfoSrc; only the mode string depends on
     * whether the entry is a file.
     */
    private static void addEntryInfo(File listFile, FileInfoSource fileInfoSrc, Vector modes, Vector owners, Vector groups) {
        String fileType = listFile.isFile() ? fileInfoSrc.getFileMode() : fileInfoSrc.getDirMode();
        String fileOwner = fileInfoSrc.getOwner();
        String fileOwnerGroup = fileInfoSrc.getOwnerGroup();
        modes.add(fileType);
        owners.add(fileOwner);
        groups.add(fileOwnerGroup);
    }

    /**
     * strOwner is a ';'-separated list of name=value facts such as "nlink=2;owner=u1;linkname=t".
     * Names are case-insensitive, a later fact overwrites an earlier one, and a fact is ignored if
     * it does not split into exactly two parts or has an empty value.
     */
    private static void parseEntryFacts(String strOwner, char[] fileType, int[] nlink, String[] owner, String[] ownergroup, String[] linkname) {
        String[] facts = StringUtils3.split(strOwner, false, ";", true);
        boolean has_linkname = false;
        boolean has_filetype = false;

        for(int i = 0; i < facts.length; ++i) {
            String[] factNameValue = StringUtils3.split(facts[i], false, "=", true);
            if (factNameValue.length == 2 && factNameValue[1].length() > 0) {
                String factName = factNameValue[0].toLowerCase();
                // A filetype value longer than one character is not applied but still counts as
                // present, which blocks the link default below.
                if (factName.equals("filetype")) {
                    if (factNameValue[1].length() == 1) {
                        fileType[0] = factNameValue[1].charAt(0);
                    }

                    has_filetype = true;
                } else if (factName.equals("nlink")) {
                    // An unparsable nlink keeps the value the caller preset, 1 in formatListing.
                    try {
                        nlink[0] = (int)StringUtils3.parseLong(factNameValue[1]);
                    } catch (Exception e) {
                    }
                } else if (factName.equals("owner")) {
                    owner[0] = factNameValue[1];
                } else if (factName.equals("ownergroup")) {
                    ownergroup[0] = factNameValue[1];
                } else if (factName.equals("linkname")) {
                    linkname[0] = factNameValue[1];
                    has_linkname = true;
                }
            }
        }

        // A link name without an explicit filetype marks the entry as 'l'.
        if (has_linkname && !has_filetype) {
            fileType[0] = 'l';
        }

    }
}
