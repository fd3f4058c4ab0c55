/*
 * Adds nothing to PathDirectoryFormatter; it is that type under another name.
 */
package JalraTor;

public class OcspRequestorDefault extends PathDirectoryFormatter
{
}
