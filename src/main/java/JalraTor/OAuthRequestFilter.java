/*
 * Masks sensitive values in a body by passing it through SensitiveDataMasker instances in
 * sequence. transformWithExtras picks one MaskType from the content type and applies a cached
 * masker for each registered header name and each extra name. It then applies the explicitly added
 * transforms, each one receiving the output of the one before.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.HashMap;

public class OAuthRequestFilter
{
	public final static String NULL_VALUE = null;
	
	public final static String KEY_VALUE_TYPE = "key_value";
	public final static String PARAMETER_TYPE = "parameter";
	
	public final static String[] TOKEN_PARAM_NAMES = { "access_token", "refresh_token" };
	public final static String[] AUTH_HEADER_NAMES = { "oauth_token", "Authorization" };
	public final static String[] OAUTH_FIELD_NAMES = { "OAuthRefreshToken", 
		"OAuthAccessToken", "OAuthVerifier", "PKCEVerifier" };

	/**
	 * Keyed by type and name together, so the same name under two mask types gets two maskers.
	 */
	private HashMap<String, SensitiveDataMasker> transformCache = new HashMap();
	private ArrayList<String> headerNames = new ArrayList();
	private ArrayList<SensitiveDataMasker> transforms = new ArrayList();

	public void addHeaderName(String headerName)
	{
		// Duplicate header names are ignored, so each is masked once per call.
		if (this.headerNames.contains(headerName)) {
			return;
		}
		this.headerNames.add(headerName);
	}

	public void addHeaderNames(ArrayList<String> headerNames)
	{
		for (int i = 0; i < headerNames.size(); i++) {
			addHeaderName(headerNames.get(i));
		}
	}

	public void addTransform(String type, String key)
	{
		// There is no duplicate check, so the same type and key added twice mask twice.
		this.transforms.add(new SensitiveDataMasker(type, key));
	}

	private SensitiveDataMasker getOrCreateTransform(MaskType type, String key)
	{
		String modelKey = SensitiveDataMasker.typedKey(type, key);
		if (!this.transformCache.containsKey(modelKey))
		{
			SensitiveDataMasker trans = new SensitiveDataMasker(type, key);
			this.transformCache.put(modelKey, trans);
			return trans;
		}
		return this.transformCache.get(modelKey);
	}

	public String transform(String body, String contentType)
	{
		return transformWithExtras(body, contentType, null);
	}

	public String transformWithExtras(String body, String contentType, String[] extraNames)
	{
		contentType = StringUtils3.normalize(contentType);
		// Without a recognized content type, values are masked as HTTP headers.
		MaskType defaultModelValue = MaskType.HTTP_HEADER;
		if (!StringUtils3.isNullOrEmpty(contentType))
		{
			// key_value and parameter must match whole, ignoring case. The json, javascript and
			// xml tests match substrings, case-sensitive, on the normalized string, so
			// application/json selects JSON.
			if (contentType.equalsIgnoreCase(KEY_VALUE_TYPE)) {
				defaultModelValue = MaskType.KEY_VALUE;
			} else if (contentType.equalsIgnoreCase(PARAMETER_TYPE)) {
				defaultModelValue = MaskType.PARAMETER;
			} else if ((contentType.contains("json")) || (contentType.contains("javascript"))) {
				defaultModelValue = MaskType.JSON;
			} else if (contentType.contains("xml")) {
				defaultModelValue = MaskType.XML;
			}
		}
		for (int i = 0; i < this.headerNames.size(); i++)
		{
			SensitiveDataMasker trans = getOrCreateTransform(defaultModelValue, this.headerNames.get(i));
			body = trans.mask(body);
		}
		if (extraNames != null) {
			for (int i = 0; i < extraNames.length; i++)
			{
				SensitiveDataMasker trans = getOrCreateTransform(defaultModelValue, extraNames[i]);
				body = trans.mask(body);
			}
		}
		for (int i = 0; i < this.transforms.size(); i++) {
			body = this.transforms.get(i).mask(body);
		}
		return body;
	}
}
