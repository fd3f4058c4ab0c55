/*
 * Walks a directory and writes a feed item for each file whose name ends in rsb or rsd, optionally
 * descending into subdirectories. execute reads the path, recurse, listinfo and baseURL inputs
 * into fields, takes the site base from the runtime config, and then calls listFeeds on the
 * resolved path. listFeeds reads the context and listInfo fields on every call, so execute has to
 * set them first.
 */
package JalraTor;

import java.io.File;

public class ListFeedsOperation implements Transformer
{
  /**
   * Set by each execute call; the walk reads context, listInfo and recurse from here.
   */
  String baseURL = null;
  String siteBase = null;
  boolean recurse = false;
  boolean listInfo = false;
  OperationContext context = null;
  
  @Override
  public String getDescription()
  {
    return "<rsb:info desc='Lists the feeds currently installed in Syndix.' treatas='list'><ns prefix='rsb' name='http://www.syndix.example/ns?RsbOps/v2/'/><input name=recurse desc='To selectively recurse through sub-directories.' default='false' values='true, false'/><input name=listinfo desc='To optionally list the info of the script.' def='true' values='false, true'/><input name=path desc='List the feeds at the path specified. Ideally you should leave the default unchanged so that the path changes as you drop the .rsb in different directories.' def='.'/><input name=siteurl desc='The operation will use the siteURL to form the complete URL to be advertized for the scripts.'/><output name=title desc='The title of the script.'/><output name=description desc='The description of the script.'/><output name=url desc='The URL of the script.'/><output name=infourl desc='The URL of the info (meta-data) of the script.'/><output name=cdate desc='The date on which this feed was created.'/><output name=mdate desc='The date on which this feed was modified.'/><output name=filename desc='The filename of the script.'/><output name=infoxml desc='The metadata for the feed.'/></rsb:info>";
  }
  
  @Override
  public void execute(OperationContext context)
    throws ConnectorException
  {
    this.context = context;
    // The raw path input is resolved through the context before it becomes a File.
    String path = context.getStrPath(context.getStringValue("path"));
    recurse = ValueParser.parseBoolean(context.getStringValue("recurse"));
    listInfo = ValueParser.parseBoolean(context.getStringValue("listinfo"));
    baseURL = context.getStringValue("baseURL");
    
    // Assumes the session is also an ExecutionContext2, because the site base comes from its runtime
    // config.
    ExecutionContext2 s = (ExecutionContext2)context;
    siteBase = s.getRuntime().config.siteBase;
    
    listFeeds(new File(path));
  }
  
  private void listFeeds(File dir)
  {
    // listFiles returns null when the path is not a readable directory, and then there is
    // nothing to list.
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++)
    {
      File f = files[i];
      // Only the trailing letters are checked, so feed.rsb and feed.rsd match, and so would a name
      // ending in rsb with no dot.
      if ((f.isFile()) && 
        ((f.getName().endsWith("rsb")) || (f.getName().endsWith("rsd"))))
      {
        StringUtils3.writeFeedItem(files[i].getAbsolutePath(), context, listInfo);
      }
    }
    // All matching files at one level are written before any subdirectory is entered, which gives
    // a depth-first order.
    if (recurse) {
      for (int i = 0; i < files.length; i++)
      {
        File f = files[i];
        if (f.isDirectory()) {
          listFeeds(f);
        }
      }
    }
  }
}
