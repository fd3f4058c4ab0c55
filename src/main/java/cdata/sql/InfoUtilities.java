package cdata.sql;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Helpers for extra-info lists, which are flat List<String>s alternating a name and its value,
 * plus column-flag packing and MetaInfo conversion. createExtraInfo copies a parent list and
 * merges key/value pairs into it. getExtraInfo and listExtraInfoNames read the pairs back, and
 * cloneExtraInfo rebuilds a list from any IExtraInfo. Name matching is case-insensitive, and reads
 * fall back to the name with "OTHER:" in front. The MetaInfo converters return MetaInfo objects
 * unchanged and wrap any other ColumnInfo, using its table and column names as the aliases.
 */
public class InfoUtilities
{
	private static final String OTHER_PREFIX = "OTHER:";
	/**
	 * Shared empty array returned instead of null by listExtraInfoNames.
	 */
	private static String emptyNames[] = new String[0];
	/**
	 * Returns null only when parentList is null and no pairs are given; a non-null empty parent
	 * with no pairs yields an empty list. Keys and values must be Strings, or the casts throw
	 * ClassCastException.
	 */
	public static List<String> createExtraInfo(List<String> parentList,Hashtable keyNValuePairs)
	{
		// Computed before copying. When the parent is null or empty, no search runs, so every key
		// is appended in Hashtable enumeration order.
		boolean sourceHasValues = ((parentList != null) && (parentList.size() > 0));
		List<String> retList = null;
		if(parentList != null)
		{
			int parentListSize = parentList.size();
			// Copies into a new list, so the parent list is never modified.
			retList = new ArrayList(parentListSize);
			for(int x = 0;x<parentListSize;x++)
			{
				retList.add(parentList.get(x));
			}
		}
		if((keyNValuePairs != null) && (keyNValuePairs.size() > 0))
		{
			if(retList == null)
			{
				// Sized for one name slot and one value slot per pair.
				retList = new ArrayList(keyNValuePairs.size() * 2);
			}
			Enumeration keyEnum = keyNValuePairs.keys();
			String key;
			String value;
			while(keyEnum.hasMoreElements())
			{
				key  = (String)keyEnum.nextElement();
				value  = (String)keyNValuePairs.get(key);
				if(sourceHasValues)
				{
					// The search passes false, so only an exact case-insensitive name is replaced,
					// not its "OTHER:" form; the stored name keeps its original case. Example:
					// parent [Size, 10] merged with {size=20} gives [Size, 20].
					int index = findExtraInfoIndex(retList,key,false);
					if(index > -1)
					{
						retList.set(index+1,value);
						continue;
					}
				}
				retList.add(key);
				retList.add(value);
			}
		}
		return retList;
	}
	public static String getExtraInfo(List<String> sourceValues,String valueName)
	{
		if(sourceValues == null)
		{
			return null;
		}
		int index = findExtraInfoIndex(sourceValues,valueName,true);
		if(index > -1)
		{
			return sourceValues.get(index+1);
		}
		return null;
	}
	/**
	 * Null-tolerant accessor for a ColumnInfo's extra-info list.
	 */
	public static List<String> getExtraInfo(ColumnInfo source)
	{
		if(source == null)
		{
			return null;
		}
		return source.getExtraInfoList();
	}
	/**
	 * Takes every even-indexed entry as a name. Example: [A, 1, B, 2] gives {A, B}.
	 */
	public static String[] listExtraInfoNames(List<String> sourceValues)
	{
		String[] retNames = null;
		if(sourceValues != null)
		{
			retNames = new  String[sourceValues.size()/2]; 
			for(int x = 0;x<sourceValues.size();x+=2)
			{
				retNames[x/2] = sourceValues.get(x);
			}
		}
		return (retNames == null) ? emptyNames : retNames;
	}
	/**
	 * Builds a fresh name/value list only through the IExtraInfo interface, so it works with any
	 * implementation. copyFrom must not be null.
	 */
	public static List<String> cloneExtraInfo(IExtraInfo copyFrom)
	{
		String[] names = copyFrom.listExtraInfoNames();
		List<String> retList = new ArrayList(names.length*2);
		String value;
		for(String name:names)
		{
			retList.add(name);
			value = copyFrom.getExtraInfo(name);
			retList.add(value);
		}
		return retList;
	}
	/**
	 * Packs seven booleans into one byte: searchable 0x01, multi-value 0x02, required 0x04, owned
	 * by db 0x08, db-generated 0x10, nullable 0x20, read-only 0x40. Bit 0x80 is never set, so the
	 * byte stays non-negative. Example: nullable plus searchable gives 0x21.
	 */
	public static byte buildColumnFlags(boolean isNullable,boolean isReadonly,boolean isSearchable,boolean isMultiValue,boolean isRequired,boolean isOwnedByDb,boolean isDbGenerated)
	{
		byte flag = 0;
		if(isNullable)
		{
			flag |= 0x20;
		}
		if(isReadonly)
		{
			flag |= 0x40;
		}
		if(isSearchable)
		{
			flag |= 1;
		}
		if(isMultiValue)
		{
			flag |= 2;
		}
		if(isRequired)
		{
			flag |= 4;
		}
		if(isOwnedByDb)
		{
			flag |= 8;
		}
		if(isDbGenerated)
		{
			flag |= 0x10;
		}
		return flag;
	}
	/**
	 * A null array gives an empty array, not null. Elements are converted in order, and a null
	 * element fails at the getOrdinal call.
	 */
	public static MetaInfo[] convertToMetaInfos(ColumnInfo[] infos)
	{
		if(infos == null)
		{
			return new MetaInfo[0];
		}
		MetaInfo[] retList = new MetaInfo[infos.length];
		for(int x = 0;x<infos.length;x++)
		{
			if(infos[x] instanceof MetaInfo)
			{
				retList[x] = (MetaInfo)infos[x];
			}
			else
			{
				// The ordinal is kept, the table and column names double as their own aliases, and
				// extra info is copied through cloneExtraInfo.
				retList[x] = MetaInfo.createFrom(infos[x].getOrdinal(),infos[x].getTableName(),infos[x].getTableName(),infos[x].getColumnName(),infos[x].getColumnName(),infos[x]);
			}
		}
		return retList;
	}
	/**
	 * An existing MetaInfo is returned as the same object, so the caller shares it; null stays
	 * null.
	 */
	public static MetaInfo convertToMetaInfo(ColumnInfo info)
	{
		if(info == null)
		{
			return null;
		}
		if(info instanceof MetaInfo)
		{
			return (MetaInfo)info;
		}
		return MetaInfo.createFrom(info.getOrdinal(),info.getTableName(),info.getTableName(),info.getColumnName(),info.getColumnName(),info);
	}
	// Names are stored as name/value pairs; falls back to the "OTHER:"-prefixed name when allowed
	private static int findExtraInfoIndex(List<String> sourceValues,String valueName,boolean allowSubSearch)
	{
		if((sourceValues == null) || (valueName == null))
		{
			return -1;
		}
		int max = sourceValues.size();
		// Steps by two, so only name slots are compared and never values.
		for(int x = 0;x<max;x+=2)
		{
			if(valueName.equalsIgnoreCase(sourceValues.get(x)))
			{
				return x;
			}
		}
		// The recursive call passes false, so the fallback goes only one level deep. Example:
		// looking up Size also tries OTHER:Size, but OTHER:Size is not retried.
		if(allowSubSearch && !hasPrefix(valueName,OTHER_PREFIX))
		{
			return findExtraInfoIndex(sourceValues,OTHER_PREFIX + valueName,false);
		}
		return -1;
	}
	/**
	 * Case-insensitive test that checkValue starts with prefix and is strictly longer than it, so
	 * "OTHER:" alone gives false.
	 */
	private static boolean hasPrefix(String checkValue,String prefix)
	{
		if((checkValue == null) || (prefix == null))
		{
			return false;
		}
		if(checkValue.length() <= prefix.length())
		{
			return false;
		}
		// A name without a colon cannot start with the prefix, so regionMatches is skipped.
		if(checkValue.indexOf(":") == -1)
		{
			return false;
		}
		return checkValue.regionMatches(true,0,prefix,0,prefix.length());
	}
}
