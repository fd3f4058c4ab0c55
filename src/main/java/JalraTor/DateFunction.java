/*
 * Exposes FileCreationTimeFunction's behaviour unchanged under another class name, adding no
 * members.
 */
package JalraTor;

public class DateFunction extends FileCreationTimeFunction {

}
