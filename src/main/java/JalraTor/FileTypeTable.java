package JalraTor;

import java.io.File;
import java.io.IOException;

/**
 * The OFTP code tables: command names, the answer reasons of SFNA and EFNA, the reasons of a
 * negative end response and of an ESID, and the record size that a file format allows.
 */
class FileTypeTable {

    /**
     * Formats 2 (F, fixed) and 3 (V, variable) keep records; U, T and any compressed or secured
     * file are sent without a record length.
     */
    public static int getRecordSize(int format, boolean transformed, int maxRecordSize) {
        if (transformed || (format != 2 && format != 3)) {
            return 0;
        }
        return maxRecordSize;
    }

    public static String formatAnswerCode(int code) {
        return typeCode(code);
    }

    public static String typeCode(int code) {
        return (code < 10 ? "0" : "") + code;
    }

    public static String getAnswerReason(String answerCode) {
        try {
            return getRejectText(Integer.parseInt(answerCode.trim()));
        } catch (NumberFormatException e) {
            return getRejectText(99);
        }
    }

    /**
     * The answer reason of an SFNA.
     */
    public static String getRejectText(int code) {
        switch (code) {
            case 1: return "Invalid filename.";
            case 2: return "Invalid destination.";
            case 3: return "Invalid origin.";
            case 4: return "Storage record format not supported.";
            case 5: return "Maximum record length not supported.";
            case 6: return "File size is too big.";
            case 10: return "Invalid record count.";
            case 11: return "Invalid byte count.";
            case 12: return "Access method failure.";
            case 13: return "Duplicate file.";
            case 14: return "File direction refused.";
            case 15: return "Cipher suite not supported.";
            case 16: return "Encrypted file not allowed.";
            case 17: return "Unencrypted file not allowed.";
            case 18: return "Compression not allowed.";
            case 19: return "Signed file not allowed.";
            case 20: return "Unsigned file not allowed.";
            default: return "Unspecified reason.";
        }
    }

    /**
     * The answer reason of an EFNA; it shares the table of SFNA.
     */
    public static String getEfnaText(int code) {
        return getRejectText(code);
    }

    /**
     * The reason of a negative end response: the answer reasons, and the failures of the steps
     * that undo a secured file.
     */
    public static String getErrorText(int code) {
        switch (code) {
            case 31: return "File could not be verified.";
            case 32: return "File could not be decompressed.";
            case 33: return "File could not be decrypted.";
            default: return getRejectText(code);
        }
    }

    /**
     * The reason given with an ESID; the text set on the record wins over the code's own.
     */
    public static String reasonText(int code, String text) {
        if (text != null && text.length() > 0) {
            return text;
        }
        switch (code) {
            case 0: return "Normal session termination";
            case 1: return "Command not recognised";
            case 2: return "Protocol violation";
            case 3: return "User code not known";
            case 4: return "Invalid password";
            case 5: return "Local site emergency close down";
            case 6: return "Command contained invalid data";
            case 7: return "Exchange buffer size error";
            case 8: return "Resources not available";
            case 9: return "Duplicate session";
            case 10: return "File transfer in progress";
            default: return "Unspecified abort code";
        }
    }

    public static String getCommandName(byte command) {
        switch (command) {
            case 'I': return "SSRM";
            case 'X': return "SSID";
            case 'H': return "SFID";
            case '2': return "SFPA";
            case '3': return "SFNA";
            case 'D': return "DATA";
            case 'C': return "CDT";
            case 'T': return "EFID";
            case '4': return "EFPA";
            case '5': return "EFNA";
            case 'F': return "ESID";
            case 'R': return "CD";
            case 'E': return "EERP";
            case 'N': return "NERP";
            case 'P': return "RTR";
            case 'J': return "SECD";
            case 'A': return "AUCH";
            case 'S': return "AURP";
            default: return "UNKNOWN";
        }
    }

    /**
     * Creates an empty file in the temporary folder (the system's when none is set) under the
     * given name, or under the name with a counter added when that is taken, and returns its path.
     */
    public static String createTempFile(String tempPath, String fileName, Object lock) {
        String folder = (tempPath == null || tempPath.length() == 0) ? System.getProperty("java.io.tmpdir") : tempPath;
        String name = new File(fileName).getName();
        synchronized (lock) {
            try {
                File file = new File(folder, name);
                for (int i = 1; !file.createNewFile(); i++) {
                    file = new File(folder, name + "." + i);
                }
                return file.getPath();
            } catch (IOException e) {
                throw new ProtocolException(e, 671, "Cannot create a temporary file in " + folder + ".");
            }
        }
    }

    /**
     * Removes a temporary file; a file that is not there, or cannot be removed, is left as it is.
     */
    public static void deleteFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            new File(fileName).delete();
        }
    }
}
