/*
 * Implements the FILEMODIFIEDTIME SQL function: it converts its first argument from a URI to a
 * local file path and returns that file's last-modified time as a date-time SQL value.
 */
package JalraTor;

import cdata.sql.FunctionEvaluationContext;

import java.io.File;

public class FileModifiedTimeFunction extends BaseFunction {
  public FileModifiedTimeFunction() {
    super("FILEMODIFIEDTIME", 93, 1, 1);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    checkArgCount(args);

    String uri = sharedUtils.getValueAsString(args[0], null);
    String path = null;

    // A null or empty URI fails before any file access, and the error then reports an empty string
    // as the URI.
    if (!StringUtils3.isNullOrEmpty(uri)) {
      path = StringUtils3.toFilePath(uri);
    } else {
      throw ErrorFactory4.create("Function", "The URI is invalid '{0}'.", new Object[] {
          "" });
    }

    File f = null;

    try {
      f = new File(path);
    } catch (Exception e) {
      throw ErrorFactory4.create("Function", "The URI is invalid '{0}'.", new Object[] {
          path });
    }

    // A missing path and a directory both raise the same invalid-URI error as a bad argument.
    if ((f != null) && (f.exists()) && (f.isFile())) {
      long ts = f.lastModified();
      DateTimeValue value = DateTimeValue.fromMillis(ts, false);
      return value.toSqlValue();
    } else {
      throw ErrorFactory4.create("Function", "The URI is invalid '{0}'.", new Object[] {
          path });
    }
  }
}
