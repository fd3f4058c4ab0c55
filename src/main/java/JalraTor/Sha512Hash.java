package JalraTor;

/**
 * SHA-512: the long-state digest with its own starting state and full output.
 */
class Sha512Hash extends LongStateDigest
{
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha512Hash d = new Sha512Hash();
		copyTo(d);
		return d;
	}
}
