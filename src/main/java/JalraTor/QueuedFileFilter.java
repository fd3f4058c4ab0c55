/*
 * Accepts any entry whose name ends with ".queued", comparing case-sensitively.
 */
package JalraTor;

import java.io.File;
import java.io.FilenameFilter;

class QueuedFileFilter
  implements FilenameFilter
{
  @Override
  public boolean accept(File dir, String name)
  {
    return name.endsWith(".queued");
  }
}
