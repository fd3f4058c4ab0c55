package JalraTor;

/**
 * Represents a name-value pair
 *
 */
public class NameValuePair
	{
		/**
		 * Name part of the pair.
		 */
		public String name;
		/**
		 * Value part of the pair.
		 */
		public String value;		
	}
