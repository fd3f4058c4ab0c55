package JalraTor;

/**
 * Combines ValueList and Value in one type.
 */
interface CompositeHandler extends ValueList, Value {
}
