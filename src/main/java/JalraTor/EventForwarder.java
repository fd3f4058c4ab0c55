/*
 * Object-store client that creates plain bucket, object and part records through its factory
 * methods. It keeps those records in three vectors, which the base class reaches through
 * bucketList, objectList and partList. Configuration requests for two properties are answered
 * here, and all others go to the base class. Each callback is relayed with its arguments unchanged
 * to the owner, when that owner was a ResultListener2 at construction.
 */
package JalraTor;

import java.util.Vector;

/**
 * Passes callbacks to owner when it is a ResultListener2. Otherwise every callback is silently
 * dropped.
 */
public class EventForwarder extends ObjectStoreClient<BucketInfo, ObjectInfo, PartInfo>
{
  /**
   * Despite the names, eventQueue backs bucketList, errorQueue backs objectList and warningQueue
   * backs partList.
   */
  private Vector eventQueue = new Vector();
  
  private Vector errorQueue = new Vector();

  private Vector warningQueue = new Vector();

  private ResultListener2 listener = null;
  
  public EventForwarder(Object owner, Object credentials)
  {
    super(owner, credentials, 0);
    // Any other kind of owner leaves listener null, so all on* methods become no-ops.
    if ((owner instanceof ResultListener2)) {
      this.listener = ((ResultListener2)owner);
    }
    // Events are enabled whether or not a listener was found.
    this.eventsEnabled = true;
  }
  
  @Override
  protected BucketInfo newBucket()
  {
    return new BucketInfo();
  }
  
  @Override
  protected ObjectInfo newObject() {
    return new ObjectInfo();
  }
  
  @Override
  protected PartInfo newPart() {
    return new PartInfo();
  }
  
  @Override
  protected Vector bucketList() {
    // Each list accessor recreates its vector when the field is null, so the base class never gets
    // null back.
    if (this.eventQueue == null) this.eventQueue = new Vector();
    return this.eventQueue;
  }
  
  @Override
  protected Vector objectList() {
    if (this.errorQueue == null) this.errorQueue = new Vector();
    return this.errorQueue;
  }
  
  @Override
  protected Vector partList() {
    if (this.warningQueue == null) this.warningQueue = new Vector();
    return this.warningQueue;
  }
  
  @Override
  protected String processConfig(PropertyReader ppi) throws DriverException2 {
    // For GoogleProjectId and OAuthAuthorization, a get returns the current value, while a set
    // stores ppi.getValue() and falls through to return an empty string.
    if (ppi.isProperty("GoogleProjectId")) {
      if (ppi.isGet())
        return getGoogleProjectId();
      setGoogleProjectId(ppi.getValue());
    } else if (ppi.isProperty("OAuthAuthorization")) {
      if (ppi.isGet())
        return getAuthorization();
      setAuthorization(ppi.getValue());
    } else
    {
      return super.processConfig(ppi);
    }
    return "";
  }
  

  @Override
  public void onNotification(String newState, String scopeId, String scopeProperties, String details)
  {
    if (this.listener != null) this.listener.onNotification(newState, scopeId, scopeProperties, details);
  }
  
  @Override
  public void onProgress(int completionPercentage, int optionFlags, boolean[] continueFlag) {
    // The continueFlag array goes to the listener as is, so any value the listener writes there
    // reaches the caller; with no listener, the array is left untouched.
    if (this.listener != null) this.listener.onProgress(completionPercentage, optionFlags, continueFlag);
  }
  
  @Override
  public void onWarning(String id, String msg) {
    if (this.listener != null) this.listener.onWarning(id, msg);
  }
  
  @Override
  public void onRecord(String id, String oType, String oName, long oId, String oAttributes, String timestamp, String path, String recType, String recValues, boolean batchFirstRecord, boolean batchLastRecord)
  {
    if (this.listener != null) this.listener.onRecord(id, oType, oName, oId, oAttributes, timestamp, path, recType, recValues, batchFirstRecord, batchLastRecord);
  }
  
  @Override
  public void onLog(int logLevel, String connection, String level, long cmdId, String timestamp, String msg, String fields) {
    if (this.listener != null) this.listener.onLog(logLevel, connection, level, cmdId, timestamp, msg, fields);
  }
  
  @Override
  public void onStatus(String sender, String msg) {
    if (this.listener != null) this.listener.onStatus(sender, msg);
  }
}
