package JalraTor;

import java.io.File;

/**
 * The SQLite file that holds a connection's file cache, and the cache connection opened on it.
 */
class FileDatabase {
    private String fileName;
    private CacheConnection handler;

    public FileDatabase(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Makes sure the folder of the file exists, so that SQLite can create the file there. A
     * relative file name is taken under folder when one is given.
     */
    public void init(String folder, String fileName) throws ConnectorException {
        if (!StringUtils3.isNullOrEmpty(fileName)) {
            this.fileName = fileName;
        }
        if (StringUtils3.isNullOrEmpty(this.fileName)) {
            throw ErrorFactory4.create("ConnectionException", "The cache file name was not set.");
        }
        File file = new File(this.fileName);
        if (!file.isAbsolute() && !StringUtils3.isNullOrEmpty(folder)) {
            file = new File(folder, this.fileName);
            this.fileName = file.getPath();
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw ErrorFactory4.create("ConnectionException", "The cache folder [{0}] could not be created.", parent.getPath());
        }
    }

    public void attach(CacheConnection handler) {
        this.handler = handler;
    }

    public CacheConnection getHandler() {
        return handler;
    }
}
