package JalraTor;

public class S3LinkFormatter extends AttributeFormatter implements SqlNameMapper {

  @Override
  public String describe() {
    return "<rsb:info title='[ rss:attr | s3link(sharedkey, accesskey, bucket, path) ]' desc='Retrieves the link required for S3.'>"+
           "<ns prefix=Miscellaneous    name=http://www.vendor.example/formatters/misc />"+
           "<input name=sharedkey   desc='The shared key used to access Amazon.' required=true />"+
           "<input name=accesskey   desc='The access key used to access Amazon.' required=true />"+
           "<input name=bucket      desc='The bucket used to access Amazon.' required=true />"+
           "<input name=path        desc='The path within the bucket for your Amazon account.' required=true />"+
           "<output desc='The link required for S3.'/>"+
           "</rsb:info>";
  }

  public S3LinkFormatter() {}

  @Override
  public String formatValue(String value, String[] args) throws ConnectorException {
    // At least four arguments are required; any beyond the fourth are ignored.
    if (args.length < 4) {
      throw new ConnectorException("missingparameters", "You must provide at least a sharedkey, accesskey, bucket, and path in order to retrieve a link");
    }
    // The bucket becomes the host prefix, the path follows the slash, and both keys go into the
    // query string without encoding.
    return "s3://" + args[2] + ".s3.amazonaws.com/" + args[3] + "?SharedKey=" + args[0] + "&AccessKey=" + args[1];
  }

}
