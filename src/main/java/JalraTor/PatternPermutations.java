package JalraTor;

import java.util.Vector;

/**
 * Expands a "low:high" range of two equal-length strings into the
 * strings that lie between the two bounds, starting with the low bound.
 */
class PatternPermutations
	extends ElementBase
{
	public static boolean hasSchemePrefix(String wmsPath)
	{
		// A colon at index 0 does not count as a prefix; a null path throws.
		if (wmsPath.indexOf(':') > 0)
			return true;
		else
			return false;
	}

	/**
	 * Advances position n by one unless it is already at the limit; the return tells whether it
	 * moved.
	 */
	public static boolean incrementAt(char c[], int n, char limit)
	{
		if (c[n] >= limit)
			return false;

		c[n]++;

		return true;
	}

	public static char toMaxChar(char cc)
	{
		if ((cc >= 'A') && (cc <= 'Z'))
			return 'Z';
		else
		if ((cc >= 'a') && (cc <= 'z'))
			return 'z';
		else
		if ((cc >= '0') && (cc <= '9'))
			return '9';
		else
			return cc;
	}

	public static char toMinChar(char cc)
	{
		if ((cc >= 'A') && (cc <= 'Z'))
			return 'A';
		else
		if ((cc >= 'a') && (cc <= 'z'))
			return 'a';
		else
		if ((cc >= '0') && (cc <= '9'))
			return '0';
		else
			return cc;
	}

	public static void enumeratePermutations(String wildCardedStem, Vector out)
	{
		int j;

		// Input with no colon throws on the substring call; mismatched lengths produce no output
		// at all.
		j = wildCardedStem.indexOf(':');
		String lval = wildCardedStem.substring(0, j);
		String hval = wildCardedStem.substring(j + 1);
		if (lval.length() != hval.length())
			return;	// bad string with the wrong length patterns

		char lch[] = lval.toCharArray();
		char hch[] = hval.toCharArray();

		char d[] = new char[lch.length];
		int n;
		for (n = 0; n < d.length; n++)
			d[n] = lch[n];

		out.add(lval);

		for (n = d.length - 1; n >= 0; n--)
		{
			char chLimit = toMaxChar(d[n]);
			// A position may run up to the high bound only when the position before it already
			// equals the high bound, or when it is the first position; otherwise it runs up to the
			// end of its class.
			if ((n > 0) && (d[n-1] == hch[n-1]) || (n == 0))
				chLimit = hch[n];
			while (incrementAt(d, n, chLimit))
			{
				int k;
				// Positions after the one incremented restart at the bottom of their class, e.g.
				// a9 becomes b0.
				for (k = n + 1; k < d.length; k++)
					d[k] = toMinChar(d[k]);

				out.add(new String(d));

				for (k = d.length - 1; k > n; k--)
				{
					char limitBase = toMaxChar(d[k]);
					if ((k > 0) && (d[k-1] == hch[k-1]) || (k == 0))
						limitBase = hch[k];
					while (incrementAt(d, k, limitBase))
					{
						out.add(new String(d));
					}

					for (j = k; j < d.length; j++)
						d[j] = toMinChar(d[j]);
				}
			}
		}
	}
}
