package JalraTor;

/**
 * Picks the next usable channel after the excluded one, in the configured order, wrapping around
 * to the first.
 */
final class SequenceSwitchStrategy extends SwitchStrategy
{
  @Override
  public ClusterChannel choose(ClusterChannel[] channels, ClusterChannel excluded)
    throws Exception
  {
    super.countActive(channels);
    int start = 0;
    for (int i = 0; i < channels.length; i++)
    {
      if (channels[i] == excluded)
      {
        start = i + 1;
        break;
      }
    }
    for (int k = 0; k < channels.length; k++)
    {
      ClusterChannel channel = channels[(start + k) % channels.length];
      if (channel != excluded && (channel.isActive() || channel.isStandby()))
      {
        return channel;
      }
    }
    return excluded;
  }
}
