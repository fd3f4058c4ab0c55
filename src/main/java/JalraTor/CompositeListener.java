/*
 * Marker interface joining ChannelAccess and Value, adding no members.
 */
package JalraTor;

interface CompositeListener extends ChannelAccess, Value {
}
