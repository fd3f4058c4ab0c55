package JalraTor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Where a JDBC driver's classes are loaded from: jar files and folders, separated by ';' or the
 * platform's path separator. A folder contributes itself and the jar files in it.
 */
public class ProviderPath {
    private final URL[] urls;

    private ProviderPath(URL[] urls) {
        this.urls = urls;
    }

    public static ProviderPath parse(String value) throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        for (String entry : value.split("[;" + File.pathSeparator + "]")) {
            String path = entry.trim();
            if (path.length() == 0) {
                continue;
            }
            File file = new File(path);
            urls.add(file.toURI().toURL());
            File[] jars = file.isDirectory() ? file.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar")) : null;
            if (jars != null) {
                for (File jar : jars) {
                    urls.add(jar.toURI().toURL());
                }
            }
        }
        return new ProviderPath(urls.toArray(new URL[0]));
    }

    public ClassLoader getClassLoader(ClassLoader parent) {
        return new URLClassLoader(urls, parent);
    }
}
