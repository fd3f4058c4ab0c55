/*
 * Public subclass of TokenFormatter that adds no members and inherits all of its behavior.
 */
package JalraTor;

public class ChannelAdapter extends TokenFormatter {

}
