package JalraTor;

import java.util.Hashtable;

/**
 * The state of one statement tree load: the root node read from the file, whether a file has been
 * loaded, and the names read so far, so that nodes naming the same qualified name and owner share
 * one QualifiedName.
 */
class ReaderContext {
    StatementNode root;

    private boolean loaded;
    private Hashtable<String, QualifiedName> names = new Hashtable<String, QualifiedName>();

    /**
     * Drops the tree and the names of the previous load.
     */
    public void reset() {
        root = null;
        loaded = false;
        names.clear();
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * The name "prefix:name" (or the bare name when prefix is empty) declared by owner; the same
     * qualified name and owner give the same instance until the next reset.
     */
    public QualifiedName createQualifiedName(String qualifiedName, String prefix, String name, String owner) {
        String key = owner + "\u0000" + qualifiedName;
        QualifiedName result = names.get(key);
        if (result == null) {
            result = new QualifiedName(owner, name, prefix, qualifiedName);
            names.put(key, result);
        }
        return result;
    }
}
