/*
 * Empty abstract base class that declares no members or behavior of its own.
 */
package JalraTor;

abstract class AbstractBulkBase {
}
