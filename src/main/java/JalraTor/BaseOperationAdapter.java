/*
 * Adds no members; all of its behavior comes from IsLessFormatter.
 */
package JalraTor;

public class BaseOperationAdapter extends IsLessFormatter {}
