package JalraTor;

import cdata.sql.IDataConnection;

/**
 * Keeps the settings objects of gs:// URIs in a Google Cloud Storage bucket, through the same
 * client as S3AuthProvider pointed at Google's service.
 */
class GcsAuthProvider extends S3AuthProvider {

   GcsAuthProvider(IDataConnection connection, String strURI) {
      super(connection, strURI, StorageUri.GCS_PREFIXES);
   }

   /**
    * Google's service has no EC2 role credentials, so only the service provider is set.
    */
   @Override
   protected void configureS3Defaults() throws java.lang.Exception {
      httpClient.setServiceProvider("GOOGLE_STORAGE");
   }
}
