package JalraTor;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Process-wide map from a URI to the class loader for it, creating a loader on first lookup.
 */
class ClassLoaderRegistry {

    private static final ClassLoaderRegistry instance = new ClassLoaderRegistry();

    public static ClassLoaderRegistry getInstance() {
        return instance;
    }

    public static void register(String uri, ClassLoader loader) {
        ClassLoaderRegistry.getInstance().storeLoader(uri, loader);
    }

    public static ClassLoader getClassLoader2(String uri)
            throws IOException {
        return ClassLoaderRegistry.getInstance().findLoader(uri);
    }

    /**
     * All access goes through the lock, so two threads looking up the same new URI get the same
     * loader.
     */
    private Hashtable loaders = new Hashtable();
    private Object lock = new Object();

    /**
     * Use getInstance().
     */
    private ClassLoaderRegistry() {
    }

    public void storeLoader(String uri, ClassLoader l) {
        synchronized (this.lock) {
            this.loaders.put(uri, l);
        }
    }

    public ClassLoader findLoader(String uri)
            throws IOException {
        synchronized (this.lock) {
            ClassLoader l = (ClassLoader)this.loaders.get(uri);
            if (l == null) {
                // The new loader's parent is the loader that loaded this registry.
                l = new JarClassLoader(uri, this.getClass()
                        .getClassLoader());
                // storeLoader takes the same lock again, which works because Java monitors are
                // reentrant.
                this.storeLoader(uri, l);
            }
            return l;
        }
    }
}
