/*
 * Loads a class from one jar file before asking the parent loader, but only when the jar holds
 * that class. The constructor records every non-directory entry name once. loadClass then checks
 * each requested class name against that set to choose the loader, and any class outside the jar
 * takes the normal URLClassLoader route through the parent.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class JarClassLoader 
extends URLClassLoader
    {
    private Set jarEntries;
    
    public JarClassLoader( String jarName, ClassLoader parent )
        throws IOException
        {
        super( new URL[] { new File( jarName ).toURL() }, parent );
        this.loadJarEntries( jarName );
        }
        
    //records the names of all non-directory entries of the jar file
    private void loadJarEntries( String jarName )
        throws IOException
        {
        // The set is wrapped as synchronized, so loadClass calls on several threads read it
        // through a lock.
        jarEntries = Collections.synchronizedSet( new HashSet() );  
        JarFile jar = new JarFile( jarName );
        try 
            {
            for ( Enumeration enu = jar.entries(); enu.hasMoreElements(); ) 
                {
                JarEntry jarEntry = (JarEntry) enu.nextElement();
                if ( !jarEntry.isDirectory() ) 
                    {
                    jarEntries.add( jarEntry.getName() );
                    }
                }
            }
        finally 
            {
            // The jar is closed in finally, so the file handle is released even if reading the
            // entries throws.
            jar.close();
            }
        }
    
    private String toEntryName( String className )
        {
        // Turns a class name into the entry-name form stored by loadJarEntries. Example: a.b.C
        // becomes a/b/C.class.
        return className.replace( '.', '/' ) + ".class";
        }
    
    //classes contained in the jar are loaded by this loader first, all others by the parent
    @Override
    public Class loadClass( String name, boolean resolve )
        throws ClassNotFoundException
        {
        if ( !jarEntries.contains( toEntryName( name ) ) ) 
            {
            return super.loadClass( name, resolve );
            }
            
        // Reuses a class this loader has already defined, because defining the same name a second
        // time would throw a LinkageError.
        Class result = findLoadedClass( name );
        if ( result == null )
            {
            result = findClass( name );
            }
        if ( ( result != null ) && resolve ) 
            {
            resolveClass( result );
            }
        return result;
        }
    }
