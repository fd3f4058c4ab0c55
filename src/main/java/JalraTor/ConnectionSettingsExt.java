package JalraTor;

/**
 * Adds no members of its own and only takes on the behaviour of its superclass.
 */
public class ConnectionSettingsExt extends FileSizeFormatter {

}
