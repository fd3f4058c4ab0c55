/*
 * Splits a connection string of the form user[@server][/database] into its parts and fills a
 * missing server or database from the given defaults. It then builds identity and fullIdentity
 * from those parts, and equals compares identity.
 */
package JalraTor;

class ConnectionIdentity
{
  String identity = "";
  String fullIdentity = "";
  String user = "";
  String server = "";
  String database = "";

  ConnectionIdentity(String identity)
  {
    parse(identity, "", "");
  }

  ConnectionIdentity(String identity, String defaultSubscriberID)
  {
    parse(identity, defaultSubscriberID, "");
  }

  ConnectionIdentity(String identity, String defaultSubscriberID, String defaultDatabaseName)
  {
    parse(identity, defaultSubscriberID, defaultDatabaseName);
  }

  public void clear()
  {
    this.database = "";
    this.server = "";
    this.user = "";
    this.fullIdentity = "";
    this.identity = "";
  }

  public void parse(String lastSubscriber, String defaultSubscriberID, String defaultDatabaseName)
  {
	clear();

	// lastSubscriber: user[@server][/database]

	int dbIndex = lastSubscriber.indexOf("/");

	// The first slash splits off the database, and everything after it becomes the database,
	// further slashes included. For example, "bob@srv/db" leaves "bob@srv" as the user part and
	// "db" as the database.
	if (dbIndex >= 0)
	{
	  this.database = lastSubscriber.substring(dbIndex + 1);
	  this.user = lastSubscriber.substring(0,dbIndex);
	} else {
	  this.database =  defaultDatabaseName;
	  this.user = lastSubscriber;
	}

	int serverIndex = this.user.indexOf("@");

	// A server written in the string replaces defaultSubscriberID even when it is empty. For
	// example, "bob@" gives server "" and identity "bob".
	if (serverIndex >= 0) {
	  this.server = this.user.substring(serverIndex + 1);
	  this.user = this.user.substring(0,serverIndex);
	} else {
	  this.server = defaultSubscriberID;
	}

	// The @ is dropped when either side is empty, so "@srv" gives identity "srv".
	if (this.user.length() == 0) {
	  this.identity = this.server;
	} else {
	  if (this.server.length() == 0)
		this.identity = this.user;
	  else
		this.identity = this.user + "@" + this.server;
	}

	if (this.database.length() == 0) {
	  this.fullIdentity = this.identity;
	} else {
	  this.fullIdentity = this.identity + "/" + this.database;
	}
  }

  @Override
  public boolean equals(Object obj)
  {
	// Only identity is compared, ignoring case, so two objects that differ only in database are
	// equal. A plain String is matched against identity the same way.
	if( obj instanceof ConnectionIdentity )
	  return identity.equalsIgnoreCase( ((ConnectionIdentity)obj).identity );
	else if( obj instanceof String )
	  return identity.equalsIgnoreCase( (String)obj );
	return false;
  }

  @Override
  public int hashCode()
  {
	return super.hashCode();
  }
}
