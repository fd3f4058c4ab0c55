package JalraTor;

import java.io.File;

/**
 * File path helpers.
 */
class FileNameUtil {

    private FileNameUtil() {
    }

    /**
     * The name inside the folder; an empty or null folder leaves the name as it is.
     */
    static String combine(String folder, String name) {
        if (folder == null || folder.length() == 0) {
            return name;
        }
        return new File(folder, name).getPath();
    }

    /**
     * Where files go when no folder is set: the system's temporary folder.
     */
    static String getDefaultDirectory() {
        return System.getProperty("java.io.tmpdir");
    }
}
