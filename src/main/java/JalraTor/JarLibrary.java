package JalraTor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The libraries that an import names: each is a jar file (or a folder of classes) whose classes
 * are the extensions it holds, found by their full class name.
 */
class JarLibrary implements ResourceLocator {
    private ClassLoader loader;

    JarLibrary(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public ResourceLocator open(String path) throws ConnectorException {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            return new JarLibrary(new URLClassLoader(new URL[] { file.toURI().toURL() }, this.loader));
        } catch (MalformedURLException ex) {
            throw new ConnectorException("rsb:import", "Could not open the library '" + path + "': " + ex.getMessage(), ex);
        }
    }

    @Override
    public ExtensionEntry openAt(String name, int kind) throws ConnectorException {
        try {
            return new ExtensionEntry(Class.forName(name, true, this.loader));
        } catch (ClassNotFoundException ex) {
            return null;
        }
    }
}
