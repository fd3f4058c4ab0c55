/*
 * Rejects the rich-template feed source. The constructor throws a ConnectorException, so no
 * instance can be built, and open and both load methods throw the same code and message. getSource
 * returns null.
 */
package JalraTor;

import java.io.InputStream;

class UnsupportedRichTemplate implements FeedSource
{
  public UnsupportedRichTemplate(String name, String internalName) throws ConnectorException
  {
    throw new ConnectorException("rsb:rich_template", "Not supported in this edition.");
  }

  @Override
  public ElementKind getSource()
  {
    return null;
  }

  @Override
  public void load(RequestContext reqContext) throws ConnectorException
  {
    throw new ConnectorException("rsb:rich_template", "Not supported in this edition.");
  }

  public void open() throws ConnectorException
  {
    throw new ConnectorException("rsb:rich_template", "Not supported in this edition.");
  }

  public void load(InputStream in) throws ConnectorException
  {
    throw new ConnectorException("rsb:rich_template", "Not supported in this edition.");
  }
}
