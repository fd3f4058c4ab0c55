/*
 * Pairs a name with a file's absolute path, captured once at construction, and derives a package
 * name from a dotted class name.
 */
package JalraTor;

import java.io.File;

class FileInfo {
   private String name;
   private String path;

   public FileInfo(String name, File file) {
      this.name = name;
      this.path = file.getAbsolutePath();
   }

   public String getName() {
      return this.name;
   }

   public String getPath() {
      return this.path;
   }

   public static String getPackageName(String className) {
      String packageName = "";
      // 46 is '.'. For example, "a.b.C" gives "a.b", while a name with no dot gets the package
      // "anonymous".
      int lastDot = className.lastIndexOf(46);
      if(lastDot != -1) {
         packageName = className.substring(0, lastDot);
      } else {
         packageName = "anonymous";
      }

      return packageName;
   }
}
