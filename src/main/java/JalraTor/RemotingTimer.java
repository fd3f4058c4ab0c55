/*
 * A java.util.Timer whose thread has a fixed name; stop simply cancels it.
 */
package JalraTor;

import java.util.Timer;

class RemotingTimer extends Timer
{
	public RemotingTimer()
	{
		super("RemotingdTimer");
	}

	public void stop()
	{
		cancel();
	}
}
