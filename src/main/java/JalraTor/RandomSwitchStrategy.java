package JalraTor;

import java.util.ArrayList;
import java.util.Random;

/**
 * Picks one of the usable channels at random, other than the excluded one while another is left.
 */
final class RandomSwitchStrategy extends SwitchStrategy
{
  private final Random random = new Random();

  @Override
  public ClusterChannel choose(ClusterChannel[] channels, ClusterChannel excluded)
    throws Exception
  {
    ArrayList<ClusterChannel> active = super.selectActive(channels);
    if (active.size() > 1)
    {
      active.remove(excluded);
    }
    return active.get(random.nextInt(active.size()));
  }
}
