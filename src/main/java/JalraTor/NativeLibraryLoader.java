/*
 * Loads the JDBC-ODBC JNI library into the JVM at most once per class load, tracked by the static
 * loaded flag. loadNativeLibrary first deletes leftover temporary copies, then maps os.name and
 * the data model to a resource path under /native/, copies that resource to a new temp file and
 * loads it by absolute path. When extraction gives no path or fails with IOException, it tries
 * four bare library names in turn, and only if all fail does it rethrow the first error it
 * recorded.
 */
package JalraTor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class manages the loading of native libraries.
 */
public class NativeLibraryLoader
{
   /**
    * Prefix of every extracted temp file; deleteStaleTempLibraries matches on it, so changing it
    * leaves copies made under the old prefix undeleted.
    */
   private static final String LIBRARY_BASE_NAME = "libcdatajdbcodbc";

   private static final String WINDOWS_LIBRARY_FILE = "jdbc_odbc_jni.dll";

   private static final String LINUX_LIBRARY_FILE = "libjdbc_odbc_jni.so";

   private static final String MACOS_LIBRARY_FILE = "libjdbc_odbc_jni.dylib";

   private static final String OS_WINDOWS = "win";

   private static final String OS_MACOS = "macos";

   private static final String OS_LINUX = "linux";

   private static final String OS_ANDROID = "android";

   private static final String WINDOWS_SUFFIX = ".dll";

   private static final String MACOS_SUFFIX = ".dylib";

   private static final String LINUX_SUFFIX = ".so";

   private static final String ARCH_X86 = "x86";

   private static final String ARCH_X64 = "x64";

   /**
    * Once true, later calls skip both extraction and the fallback loop and return at once.
    */
   private static boolean loaded = false;

   /**
    * Extracts the native library from a jar resource to a temporary directory.
    */
   private static String extractNativeLibrary() throws IOException
   {
      String operatingSystem = detectOsName();
      String architecture = detectArchitecture();
      String libraryFile = getLibraryFileName(operatingSystem);
      
      String fileSuffix = getLibrarySuffix(operatingSystem);

      // Android maps to no file name or suffix, so on Android this returns null and loading falls
      // through to the named-library attempts.
      if (operatingSystem == null || architecture == null || libraryFile == null || fileSuffix == null)
      {
         return null;
      }

      // Example: os.name "Windows 10" and data model "64" give
      // "/native/win/x64/jdbc_odbc_jni.dll", read from the jar that holds OdbcDriver3.
      InputStream input = OdbcDriver3.class.getResourceAsStream("/native/"+operatingSystem+"/"+architecture+"/"+libraryFile);

      if (input == null)
      {
         return null;
      }

      // createTempFile adds a unique middle part, e.g. libcdatajdbcodbc123.dll, so two extractions
      // don't write to the same file.
      File file = File.createTempFile(LIBRARY_BASE_NAME, fileSuffix, getTempDirectory());

      OutputStream output = new FileOutputStream(file);

      try
      {
         byte[] buffer = new byte[1024 * 10];

         int read;

         do
         {
            read = input.read(buffer);

            if (read > 0)
            {
               output.write(buffer, 0, read);
            }
         }
         while (read != -1);
      }
      finally
      {
         output.close();
         input.close();
      }

      return file.getAbsolutePath();
   }
   /**
    * Gets the native library file name for an operating system.
    */
   private static String getLibraryFileName(String operatingSystem)
   {
      if (OS_WINDOWS.equals(operatingSystem))
      {
         return WINDOWS_LIBRARY_FILE;
      }

      if (OS_LINUX.equals(operatingSystem))
      {
         return LINUX_LIBRARY_FILE;
      }

      if (OS_MACOS.equals(operatingSystem))
      {
         return MACOS_LIBRARY_FILE;
      }

      return null;
   }

   /**
    * Gets the native library suffix for a particular operating system.
    */
   private static String getLibrarySuffix(String operatingSystem)
   {
      if (OS_WINDOWS.equals(operatingSystem))
      {
         return WINDOWS_SUFFIX;
      }

      if (OS_LINUX.equals(operatingSystem))
      {
         return LINUX_SUFFIX;
      }

      if (OS_MACOS.equals(operatingSystem))
      {
         return MACOS_SUFFIX;
      }

      return null;
   }

   /**
    * Gets the directory used to store extracted native libraries.
    */
   private static File getTempDirectory()
   {
      return new File(System.getProperty("java.io.tmpdir"));
   }

   /**
    * Deletes all existing temporary native libraries.
    */
   private static void deleteStaleTempLibraries()
   {
      // Removes each regular file in java.io.tmpdir whose name starts with LIBRARY_BASE_NAME;
      // directories are skipped, and a null listing, returned when the directory can't be read,
      // does nothing.
      File[] tempFiles = getTempDirectory().listFiles(TEMP_LIBRARY_FILTER);

      if (tempFiles != null)
      {
         for (File file : tempFiles)
         {
            if (file.isFile())
            {
               // The result of delete is ignored, so a file that can't be removed stays and is
               // matched again on the next load.
               file.delete();
            }
         }
      }
   }

   /**
    * Loads the native library.
    */
   public static void loadNativeLibrary() throws Throwable
   {
      Throwable error = null;

      if (!loaded)
      {
         // Stale copies are removed before the new temp file is created, so the fresh copy is not
         // among those deleted.
         deleteStaleTempLibraries();

         try
         {
            String extractedPath = extractNativeLibrary();

            if (extractedPath != null)
            {
               System.load(extractedPath);
               loaded = true;
               // Returning here skips the fallback loop; an IOException instead falls through to
               // it with error already set.
               return;
            }
         }
         catch (IOException ex)
         {
            error = ex;
         }
      }

      // Tries the name through the library path (loadLibrary) and as a direct path (load), with
      // and without the lib prefix; the loop stops at the first call that doesn't throw.
      for (int i = 0; !loaded && i < 4; i++)
      {
         try
         {
            switch (i)
            {
               case 0: System.loadLibrary("jdbc_odbc_jni"); break;
               case 1: System.load("jdbc_odbc_jni"); break;
               case 2: System.loadLibrary("libjdbc_odbc_jni"); break;
               case 3: System.load("libjdbc_odbc_jni"); break;
            }

            loaded = true;
         }
         catch (SecurityException ex)
         {
            // Only the first failure is kept, so an IOException from extraction outranks every
            // later link error.
            if (error == null)
            {
               error = ex;
            }
         }
         catch (UnsatisfiedLinkError ex)
         {
            if (error == null)
            {
               error = ex;
            }
         }
      }

      if (!loaded)
      {
         throw error;
      }
   }

   /**
    * Detects the operating system name.
    */
   private static String detectOsName()
   {
      String name = System.getProperty("os.name");

      if (name == null)
      {
         return null;
      }

      name = name.toLowerCase();
      
      String os = null;

      // Checks run in this order, so any name containing "win" is treated as Windows before the
      // mac and Unix tests; a name matching none returns null.
      if (name.indexOf("win") >= 0)
      {
         os = OS_WINDOWS;
      }
      else if (name.indexOf("mac") >= 0)
      {
         os = OS_MACOS;
      }
      else if (name.indexOf("nix") >= 0 || name.indexOf("nux") >= 0 || name.indexOf("aix") > 0)
      {
         String vmName = System.getProperty("java.vm.name").toLowerCase();
         String vmVendor = System.getProperty("java.vm.vendor").toLowerCase();

         if ((vmName != null && vmName.indexOf("dalvik") >= 0) ||
             (vmVendor != null && vmVendor.indexOf("android") >= 0))
         {
            os = OS_ANDROID;
         }
         else
         {
            os = OS_LINUX;
         }
      }

      return os;
   }

   /**
    * Detects the architecture type.
    */
   private static String detectArchitecture()
   {
      String model = System.getProperty("sun.arch.data.model");

      if (model == null)
      {
         return null;
      }
      else if (model.indexOf("32") >= 0)
      {
         return ARCH_X86;
      }
      else
      {
         return ARCH_X64;
      }
   }

   private static final FilenameFilter TEMP_LIBRARY_FILTER = new FilenameFilter()
   {
      @Override
      public boolean accept(File dir, String name)
      {
         return name.startsWith(LIBRARY_BASE_NAME);
      }
   };
}
