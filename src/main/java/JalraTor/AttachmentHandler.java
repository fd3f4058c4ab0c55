/*
 * Declares an abstract hook that subclasses implement, taking a content id, a key-info id and
 * signed header names.
 */
package JalraTor;

abstract class AttachmentHandler extends SettingsBase
{
   public AttachmentHandler(Object owner)
   {
     super(owner);
   }
   
   public abstract void verifyReference(String contentId, String keyInfoId, String[] signedHeaders);
}
