/*
 * Declares no members of its own; everything comes from FileNameAttribute.
 */
package JalraTor;

public class SqliteDataSource extends FileNameAttribute {

}
