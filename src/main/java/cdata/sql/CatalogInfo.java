package cdata.sql;

import java.util.List;

/**
 * Immutable description of one catalog of a data source.
 */
public final class CatalogInfo implements IExtraInfo
{
	private final String catalogName;
	private final List<String> extraInfo;
	public CatalogInfo(String catalogName, List<String> extraInfo)
	{
		this.catalogName = catalogName;
		this.extraInfo = extraInfo;
	}
	/**
	 * One entry, without extra info, for each of the given names, in their order.
	 */
	public static CatalogInfo[] build(String[] catalogNames)
	{
		CatalogInfo[] catalogs = new CatalogInfo[catalogNames.length];
		for(int x = 0;x<catalogNames.length;x++)
		{
			catalogs[x] = new CatalogInfo(catalogNames[x], null);
		}
		return catalogs;
	}
	public String getCatalogName()
	{
		return catalogName;
	}
	@Override
	public String getExtraInfo(String infoName)
	{
		return InfoUtilities.getExtraInfo(extraInfo, infoName);
	}
	@Override
	public String[] listExtraInfoNames()
	{
		return InfoUtilities.listExtraInfoNames(extraInfo);
	}
}
