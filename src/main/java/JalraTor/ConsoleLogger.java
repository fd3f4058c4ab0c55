package JalraTor;

import java.util.Vector;

class ConsoleLogger extends AbstractLogSink {

	public ConsoleLogger(String name, String target, Vector args)
		{ super(name, target, args); }

	@Override
	protected void write(int pri, String msg, boolean isRaw)
		throws Exception
	{
		// Locks on the shared sink lock so lines from several threads do not interleave; null
		// messages are skipped.
		synchronized (super.lock) {
			if ((msg == null) || (System.out == null))
				return;
			System.out.println(msg);
		}
	}

	@Override
	protected void open()
		throws Exception
	{}
	
	@Override
	protected void close()
		throws Exception
	{}
}
