/*
 * Holds one open file or directory listing behind an integer-status API. open chooses between
 * listing a directory, opening a file through RandomAccessFile, or an unsupported path, and
 * returns 0 on success or a small status code. Reads and writes then work at explicit offsets on
 * the open file. nextEntry walks the listed names, filtering them with FileRules by the operation
 * id that open saved. Bit flags record readable (1), writable (2), folder (4) and deleted (128),
 * and close releases the file so isClosed turns true.
 */
package JalraTor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class FileHandle {
   public int flags;
   public RandomAccessFile raf;
   public String[] entries;
   public int entryIndex;
   public String path;
   public String directory;
   public String name;
   private Processor owner;
   private int mode;
   private boolean append = false;

   public FileHandle(String path, boolean isFolder) {
      if(isFolder) {
         this.flags |= 4;
      }

      this.path = path;
   }

   public String getName2() {
      return this.name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getPath() {
      return this.path;
   }

   public String getDirectory() {
      return this.directory;
   }

   public void setDirectory(String directory) {
      this.directory = directory;
   }

   public void setEntries(String[] entries) {
      this.entries = entries;
   }

   public void setOwner(Processor owner) {
      this.owner = owner;
   }

   public Processor getOwner() {
      return this.owner;
   }

   public boolean isDeleted() {
      return (this.flags & 128) != 0;
   }

   public void markDeleted() {
      this.flags |= 128;
   }

   public boolean isFolder() {
      return (this.flags & 4) != 0;
   }

   public boolean isReadable() {
      return (this.flags & 1) != 0;
   }

   public boolean isWritable() {
      return (this.flags & 2) != 0;
   }

   public boolean isClosed() {
      return this.raf == null;
   }

   public int open(int desiredAccess, int creationDisposition, Processor owner, int operationId) throws IOException {
      // Saved first, so nextEntry can later pass it to FileRules.
      this.mode = operationId;
      if(this.isDeleted()) {
         return 0;
      } else {
         // The File is built from the directory field, not from path.
         File f = new File(this.getDirectory());
         // Operation ids up to 4 open a file, and creationDisposition becomes openFile's access
         // bits. Higher ids reach openUnsupported, which always throws.
         return this.isFolder()?this.listEntries(f, creationDisposition):(operationId <= 4?this.openFile(f, creationDisposition, owner):this.openUnsupported(f, desiredAccess, creationDisposition, owner));
      }
   }

   public int read(byte[] vSourceBuffer, long offset) throws IOException {
      if(this.raf == null) {
         return 0;
      } else if(offset >= this.raf.length()) {
         return 0;
      } else {
         this.raf.seek(offset);
         return this.raf.read(vSourceBuffer);
      }
   }

   public void write(byte[] vSourceBuffer, long offset) throws IOException {
      if(this.raf == null) {
         return;
      }

      // Writing past the end first grows the file, so a write at offset 15 on a 10-byte file
      // leaves a 5-byte gap whose contents setLength does not define.
      if(offset > this.raf.length()) {
         this.raf.setLength(offset);
      }

      // Append mode ignores the caller's offset and writes at the current end, after any growth
      // above.
      if(this.append) {
         offset = this.raf.length();
      }

      this.raf.seek(offset);
      this.raf.write(vSourceBuffer);
   }

   public boolean nextEntry(String[] entry, Processor owner, boolean mustInclude) {
      if(this.isFolder() && this.entries != null) {
         while(this.entryIndex < this.entries.length) {
            entry[0] = this.entries[this.entryIndex++];
            // A deleted handle returns every remaining name without applying FileRules.
            if(this.isDeleted()) {
               return true;
            }

            File f = new File(this.directory, entry[0]);
            // Rejected names are skipped for good, because entryIndex has already moved past them.
            if(FileRules.accepts(f, owner, this.mode, mustInclude)) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   public void close() {
      if(this.raf != null) {
         try {
            this.raf.close();
         } catch (IOException e) {
         }

         // A failed close is ignored, and raf is cleared regardless, so a second close does
         // nothing.
         this.raf = null;
      }

   }

   private int openFile(File f, int access, Processor owner) throws IOException {
      String mode = "r";
      // Bit 1 only marks the handle readable; the file is opened for reading in every case.
      if((access & 1) != 0) {
         this.flags |= 1;
      }

      if((access & 2) != 0) {
         mode = mode + "w";
         this.flags |= 2;
      }

      // Without bit 8, a missing file returns 2. With bit 8 but not bit 2, the "r" mode below
      // throws FileNotFoundException for a missing file.
      if((access & 8) == 0 && !f.exists()) {
         return 2;
      } else {
         // Bit 16 deletes an existing file first, so when combined with bit 32 the existence check
         // that follows no longer sees it.
         if((access & 16) != 0 && f.exists()) {
            f.delete();
         }

         // Bit 32 refuses an existing file with status 11.
         if((access & 32) != 0 && f.exists()) {
            return 11;
         } else {
            if((access & 4) != 0) {
               this.append = true;
            }

            // Mode "rw" creates the file when it is missing.
            this.raf = new RandomAccessFile(f, mode);
            return 0;
         }
      }
   }

   private int openUnsupported(File f, int access, int mode, Processor owner) throws IOException {
      throw new ProtocolException(-1, "Not supported yet");
   }

   private int listEntries(File f, int access) throws IOException {
      if(!f.isDirectory()) {
         // Returns 19 for a non-directory and 3 when the listing itself fails.
         return 19;
      } else {
         this.entryIndex = 0;
         this.entries = f.list();
         if(this.entries == null) {
            return 3;
         } else {
            for(int i = 0; i < this.entries.length; ++i) {
               // Keeps only the last path component of each name.
               this.entries[i] = this.baseName(this.entries[i]);
            }

            // Bit 1 removes the names FileRules excludes and rebuilds the array in listing order;
            // each path is joined to the directory with a backslash.
            if((access & 1) == 1) {
               Vector files = new Vector();

               for(int i = 0; i < this.entries.length; ++i) {
                  if(!FileRules.isExcluded(new File(this.getDirectory() + "\\" + this.entries[i]))) {
                     files.add(this.entries[i]);
                  }
               }

               this.entries = new String[files.size()];

               for(int i = 0; i < this.entries.length; ++i) {
                  this.entries[i] = (String)files.get(i);
               }
            }

            return 0;
         }
      }
   }

   private String baseName(String p) {
      return (new File(p)).getName();
   }
}
