package JalraTor;

/**
 * Stand-in for the INSTALLLICENSE core operation, whose licence files and key checks cannot be
 * had. Like LicenseManager it installs nothing and refuses every request.
 */
final class LicenseInstaller implements Transformer
{
  public String getDescription()
  {
    return null;
  }

  public void execute(OperationContext context) throws ConnectorException
  {
    throw new ConnectorException("License", "No license can be installed: the license could not be verified.");
  }
}
