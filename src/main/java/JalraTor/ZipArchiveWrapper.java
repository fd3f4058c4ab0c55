/*
 * Wraps an ArchiveEngine behind a property-style API. Each setter forwards to the engine and
 * rethrows a DriverException2 wrapped in ChannelException, which these methods need not declare.
 * The constructor builds the engine around this wrapper and an optional owner, then applies
 * defaults while the engine's closed flag is raised. Files are kept in the engine's getFiles()
 * list, and the per-file accessors address an entry by its position. The integer compression and
 * encryption codes map to names through the constants at the top. The RowSink-style callbacks at
 * the end forward to an optional listener.
 */
package JalraTor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ZipArchiveWrapper implements ArchiveApi {
   /**
    * Compression codes accepted by setCompressionMethod and named by getCompressionMethodName.
    */
   public static final int COMPRESSION_DEFLATE = 0;
   public static final int COMPRESSION_PPMD = 1;
   public static final int COMPRESSION_BZIP2 = 2;
   /**
    * Encryption codes accepted by setEncryptionMethod and named by getEncryptionMethodName.
    */
   public static final int ENCRYPTION_DEFAULT = 0;
   public static final int ENCRYPTION_AESWEAK = 1;
   public static final int ENCRYPTION_AESSTRONG = 2;
   public static final int ENCRYPTION_AESMAXIMUM = 3;
   /**
    * The engine behind every property; it is created once in the constructor and used by all
    * methods.
    */
   private ArchiveEngine archive;
   /**
    * Optional receiver for the callbacks at the end of the class; while it is null, those calls do
    * nothing.
    */
   private RowSink listener;

   public ZipArchiveWrapper() {
      this(null);
   }

   /**
    * The constructors chain, so new ZipArchiveWrapper() ends in the three-argument form with a
    * null listener and a null owner.
    */
   public ZipArchiveWrapper(RowSink listener) {
      this(listener, null);
   }

   /**
    * The engine is given this wrapper and, as its second argument, the owner, or this wrapper when
    * owner is null.
    */
   public ZipArchiveWrapper(RowSink listener, Object owner) {
      this.archive = null;
      this.listener = null;
      this.listener = listener;

      try {
         this.archive = new ArchiveEngine(this, owner == null?this:owner);
         // the flag stays raised while the defaults are applied
         this.archive.closed = true;
         this.archive.validateState(false);
         // Defaults: an empty password, compression level 4, DEFLATE (0), DEFAULT encryption (0),
         // empty paths and prefix, and overwriting and recursion turned on.
         this.archive.setPassword("");
         this.archive.setCompressionLevel(4);
         this.archive.setCompressionMethod(0);
         this.archive.setEncryptionMethod(0);
         this.archive.setTempDirectory("");
         ((FileArchiver)this.archive).setBaseDir("");
         this.archive.setOverwriting(true);
         this.archive.setFilePrefix("");
         ((FileArchiver)this.archive).setRecursive(true);
         this.archive.setSourceRoot("");
      } catch (DriverException2 e) {
         ;
      }

      // Reached after both a normal exit and a swallowed-exception exit from the try, so the flag
      // raised above is lowered in either case.
      this.archive.closed = false;
   }

   public void setListener(RowSink listener) {
      this.listener = listener;
   }

   public String getPassword() {
      return this.archive.getPassword();
   }

   /**
    * The setters below share this pattern: a DriverException2 from the engine is rethrown wrapped
    * in ChannelException.
    */
   public void setPassword(String password) {
      try {
         this.archive.setPassword(password);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public int getCompressionLevel() {
      return this.archive.getCompressionLevel();
   }

   public void setCompressionLevel(int level) {
      try {
         this.archive.setCompressionLevel(level);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public int getCompressionMethod() {
      return this.archive.getCompressionMethod();
   }

   /**
    * Maps the stored code to the name of the matching constant, so 2 gives BZIP_2; a code outside
    * 0 to 2 throws, wrapped like the setters.
    */
   public String getCompressionMethodName() {
      try {
         int method;
         switch(method = this.getCompressionMethod()) {
         case 0:
            return "DEFLATE";
         case 1:
            return "PPMD";
         case 2:
            return "BZIP_2";
         default:
            throw new DriverException2("The Enum value \'" + method + "\' is invalid.");
         }
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void setCompressionMethod(int method) {
      try {
         this.archive.setCompressionMethod(method);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Matching ignores case, so "ppmd" sets method 1; a null or unknown name throws before any
    * change is made.
    */
   public void setCompressionMethodName(String name) {
      try {
         if(name == null) {
            throw new DriverException2("The Enum string value can\'t be null.");
         } else if(name.equalsIgnoreCase("DEFLATE")) {
            this.setCompressionMethod(0);
         } else if(name.equalsIgnoreCase("PPMD")) {
            this.setCompressionMethod(1);
         } else {
            if(!name.equalsIgnoreCase("BZIP_2")) {
               throw new DriverException2("The Enum string value \'" + name + "\' is invalid.");
            }

            this.setCompressionMethod(2);
         }
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public int getEncryptionMethod() {
      return this.archive.getEncryptionMethod();
   }

   /**
    * Codes 0 to 3 map to DEFAULT, AESWEAK, AESSTRONG and AESMAXIMUM, matching the ENCRYPTION
    * constants; any other code throws.
    */
   public String getEncryptionMethodName() {
      try {
         int method;
         switch(method = this.getEncryptionMethod()) {
         case 0:
            return "DEFAULT";
         case 1:
            return "AESWEAK";
         case 2:
            return "AESSTRONG";
         case 3:
            return "AESMAXIMUM";
         default:
            throw new DriverException2("The Enum value \'" + method + "\' is invalid.");
         }
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void setEncryptionMethod(int method) {
      try {
         this.archive.setEncryptionMethod(method);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Uses the same case-insensitive matching as setCompressionMethodName, so "aesstrong" sets 2.
    */
   public void setEncryptionMethodName(String name) {
      try {
         if(name == null) {
            throw new DriverException2("The Enum string value can\'t be null.");
         } else if(name.equalsIgnoreCase("DEFAULT")) {
            this.setEncryptionMethod(0);
         } else if(name.equalsIgnoreCase("AESWEAK")) {
            this.setEncryptionMethod(1);
         } else if(name.equalsIgnoreCase("AESSTRONG")) {
            this.setEncryptionMethod(2);
         } else {
            if(!name.equalsIgnoreCase("AESMAXIMUM")) {
               throw new DriverException2("The Enum string value \'" + name + "\' is invalid.");
            }

            this.setEncryptionMethod(3);
         }
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Reads the engine's getTargetDir, while the setter below writes through setTempDirectory.
    */
   public String getTempDirectory() {
      return this.archive.getTargetDir();
   }

   public void setTempDirectory(String directory) {
      try {
         this.archive.setTempDirectory(directory);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public String getArchiveName() {
      return this.archive.getArchiveName();
   }

   /**
    * The name is stored through FileArchiver.setBaseDir, so the engine must be a FileArchiver or
    * the cast throws ClassCastException.
    */
   public void setArchiveName(String name) {
      try {
         ((FileArchiver)this.archive).setBaseDir(name);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * The per-file accessors below find an entry by its position in the engine's getFiles() list;
    * most of them also cast it to ArchiveFile.
    */
   public void removeFile(int index) {
      this.archive.getFiles().removeElementAt(index);
   }

   public void clearFiles() {
      // Empties the list, so any index the caller still holds no longer refers to an entry.
      this.archive.getFiles().clear();
   }

   /**
    * The four add methods append an ArchiveFile built from nothing, from a path, from a path and a
    * name, or from a name and a stream.
    */
   public void addEmptyFile() {
      this.archive.getFiles().add(new ArchiveFile());
   }

   public void addFile(String path) {
      this.archive.getFiles().add(new ArchiveFile(path));
   }

   public void addFileWithName(String path, String name) {
      this.archive.getFiles().add(new ArchiveFile(path, name));
   }

   public void addStream(String name, InputStream stream) {
      this.archive.getFiles().add(new ArchiveFile(name, stream));
   }

   public int getFileCount() {
      return this.archive.getFiles().size();
   }

   /**
    * Reports the entry's size as an int, whereas getFileDiskSize returns a long.
    */
   public int getFileSize(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getSize();
   }

   public void setFileAttributes(int index, int attributes) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setAttributes(attributes);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public String getFileName(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getName();
   }

   public void setFileName(int index, String name) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setName(name);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public long getFileModifiedTime(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getModifiedTime();
   }

   public void setFileModifiedTime(int index, long time) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setModifiedTime(time);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public String getFileComment(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getComment();
   }

   public void setFileComment(int index, String comment) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setComment(comment);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public long getFileCrc(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getCrc();
   }

   public void setFileEncryption(int index, int encryption) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setEncryption(encryption);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public int getFileEncryption(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getEncryption();
   }

   public long getFileOffset(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getOffset();
   }

   public String getFileEntryPath(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getEntryPath();
   }

   public void setFileEntryPath(int index, String path) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setEntryPath(path);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public long getFileDiskSize(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getDiskSize();
   }

   public int getFileStatus(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getStatus();
   }

   public void setFileStatus(int index, int status) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setStatus(status);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public String getFileDataText(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getDataText();
   }

   public byte[] getFileData(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getData();
   }

   /**
    * An empty engine encoding decodes with the platform default charset. Any other value is used
    * as the charset name, for example "UTF-8", and an unsupported name is reported with that name
    * in the message.
    */
   public String getFileDataAsString(int index) {
      String encoding = this.archive.getEncoding();

      try {
         byte[] data = ((ArchiveFile)this.archive.getFiles().elementAt(index)).getData();
         return !"".equals(encoding)?new String(data, encoding):new String(data);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      } catch (UnsupportedEncodingException e) {
         throw new ChannelException(new DriverException2("Cannot get Files_InputData as String using charset \'" + encoding + "\'. " + e.getMessage()));
      }
   }

   /**
    * The array is cloned, so later changes to the caller's array do not reach the entry; null is
    * passed through as null.
    */
   public void setFileData(int index, byte[] data) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setData(data != null?(byte[])((byte[])data.clone()):null);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Only the requested range is copied, via StringUtils3.copyOfRange, before it is stored.
    */
   public void setFileDataRange(int index, byte[] data, int offset, int length) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setData(StringUtils3.copyOfRange(data, offset, length));
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Encodes with the platform default charset, whereas setDataFromString uses the engine's
    * encoding.
    */
   public void setFileDataFromString(int index, String text) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setData(text.getBytes());
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public InputStream getFileStream(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getInputStream();
   }

   public void setFileStream(int index, InputStream stream) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setInputStream(stream);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public OutputStream getFileOutputStream(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getOutputStream();
   }

   public void setFileOutputStream(int index, OutputStream stream) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setOutputStream(stream);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public String getFileLabel(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).getLabel();
   }

   public void setFileLabel(int index, String label) {
      try {
         ((ArchiveFile)this.archive.getFiles().elementAt(index)).setLabel(label);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public boolean isFileDirectory(int index) {
      return ((ArchiveFile)this.archive.getFiles().elementAt(index)).isDirectory();
   }

   public boolean isOverwriting() {
      return this.archive.isOverwriting();
   }

   public void setOverwriting(boolean overwriting) {
      try {
         this.archive.setOverwriting(overwriting);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public String getFilePrefix() {
      return this.archive.getFilePrefix();
   }

   public void setFilePrefix(String prefix) {
      try {
         this.archive.setFilePrefix(prefix);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public boolean isRecursive() {
      return this.archive.isRecursive();
   }

   public void setRecursive(boolean recursive) {
      try {
         ((FileArchiver)this.archive).setRecursive(recursive);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public String getSourceRoot() {
      return this.archive.getSourceRoot();
   }

   public void setSourceRoot(String root) {
      try {
         this.archive.setSourceRoot(root);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public byte[] getData() {
      return this.archive.getData();
   }

   /**
    * Cloned for the same reason as in setFileData.
    */
   public void setData(byte[] data) {
      try {
         this.archive.setData(data != null?(byte[])((byte[])data.clone()):null);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void setDataRange(byte[] data, int offset, int length) {
      try {
         this.archive.setData(StringUtils3.copyOfRange(data, offset, length));
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void setDataFromString(String text) {
      try {
         // Converted with the engine's encoding through StringUtils3.toBytes.
         this.archive.setData(StringUtils3.toBytes(text, this.archive.getEncoding()));
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Despite the method name, this calls the engine's abort().
    */
   public void open() {
      try {
         this.archive.abort();
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void save() {
      try {
         this.archive.save();
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void reset() {
      try {
         this.archive.reset();
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Returns what the engine's applyConfigProperty gives for the setting string.
    */
   public String getSetting(String setting) {
      try {
         return this.archive.applyConfigProperty(setting);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void setSetting(String setting) {
      try {
         this.archive.setSetting(setting);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Passes the string to FileArchiver.extractTo, so the engine must be a FileArchiver.
    */
   public void setExtendedSetting(String setting) {
      try {
         ((FileArchiver)this.archive).extractTo(setting);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Calls the engine's listArchive().
    */
   public void dispose() {
      try {
         this.archive.listArchive();
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void setSourceDirectory(String directory) {
      try {
         this.archive.setSourceDirectory(directory);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void flushBuffers() {
      try {
         this.archive.flushBuffers();
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void clearState() {
      try {
         this.archive.clearState();
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * Casts the engine to StreamingSink, as setOutputStream does, so both throw ClassCastException
    * unless the engine implements it.
    */
   public void setInputStream(InputStream stream) {
      try {
         ((StreamingSink)this.archive).setInputStream(stream);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void setOutputStream(OutputStream stream) {
      try {
         ((StreamingSink)this.archive).setOutputStream(stream);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   public void setCharset(String charset) {
      try {
         this.archive.setCharset(charset);
      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   /**
    * The only method in this class that checks archive for null before using it.
    */
   public void close() {
      try {
         if(this.archive != null) {
            this.archive.close();
         }

      } catch (DriverException2 e) {
         throw new ChannelException(e);
      }
   }

   @Override
   public void setNullFlags(int index, boolean[] flags) {
      // Each callback below forwards to listener only when one is set and drops the call
      // otherwise; setListener can swap the receiver at any time.
      if(this.listener != null) {
         this.listener.setNullFlags(index, flags);
      }

   }

   @Override
   public void writeRowCount(int count) {
      if(this.listener != null) {
         this.listener.writeRowCount(count);
      }

   }

   @Override
   public void writeField(String name, int start, int end, String value, boolean[] flags) {
      if(this.listener != null) {
         this.listener.writeField(name, start, end, value, flags);
      }

   }

   @Override
   public void writeNames(String[] names, boolean[] flags) {
      if(this.listener != null) {
         this.listener.writeNames(names, flags);
      }

   }

   @Override
   public void writeLabels(int index, String[] labels) {
      if(this.listener != null) {
         this.listener.writeLabels(index, labels);
      }

   }

   @Override
   public void writeLob(byte[] data, String name, long offset, int length) {
      if(this.listener != null) {
         this.listener.writeLob(data, name, offset, length);
      }

   }
}
