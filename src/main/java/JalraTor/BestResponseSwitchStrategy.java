/*
 * Chooses the connected or idle channel with the lowest non-negative weight and reserves its
 * capacity. A negative capacity releases that channel and starts the selection again.
 */
package JalraTor;

final class BestResponseSwitchStrategy extends SwitchStrategy
{
  @Override
  public ClusterChannel choose(ClusterChannel[] channels, ClusterChannel previous)
    throws Exception
  {
    super.countActive(channels);
    long minWeight = Long.MAX_VALUE;
    // Starts at index 0, so when no channel qualifies the first channel is chosen whatever its
    // state.
    int selected = 0;
    for (int j = 0; j < channels.length; j++)
    {
      if ((channels[j].isConnected()) || (channels[j].isIdle()))
      {
        long weight = channels[j].getWeight();
        if ((weight >= 0L) && (weight < minWeight))
        {
          minWeight = weight;
          selected = j;
        }
      }
    }
    ClusterChannel channel = channels[selected];
    long capacity = channel.getCapacity();
    if (capacity >= 0L) {
      channel.reserve(capacity);
    } else {
      try {
        channel.release();
      }
      catch (Exception e) {
      }
      // Exceptions from release are discarded; the retry passes null as the previous channel.
      channel = choose(channels, null);
    }
    return channel;
  }
}
