package JalraTor;

/**
 * Adds no members of its own.
 */
public class OdbcDriver2 extends FileExtensionFunction {

}
