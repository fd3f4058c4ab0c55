/*
 * Adds signing, verification, encryption and validity checks to a message by delegating to one
 * HeaderUtil, which the constructor creates from the same factory and schema provider. Each crypto
 * operation copies the current headers and data into the helper, runs the operation, and writes
 * the helper's output headers and data back. After that, callers see the changed message on this
 * object. The validity checks feed only the data, loading it first if it is empty, into the same
 * helper. Crypto and padding properties go to the helper, and LocalFile is handled here.
 */
package JalraTor;

import java.util.Vector;

public class CryptoAwareSettings extends SecureMessageBase 
{
	HeaderUtil headerUtil;
	
	public CryptoAwareSettings(Object factory, Object schemaProvider) 
	{
		super(factory, schemaProvider);
		headerUtil = new HeaderUtil(factory, schemaProvider);
	}
	
	public void setSigningKey(Certificate2 signingKey)
	{
		headerUtil.setSigningKey(signingKey);
	}

	public Certificate2 getSigningKey()
	{		
		return headerUtil.getSigningKey();
	}
	
	public void setVerifyingKey(Certificate2 verifyingKey)
	{		
		headerUtil.setVerifyingKey(verifyingKey);
	}
	
	public Certificate2 getVerifyingKey()
	{
		return headerUtil.getVerifyingKey();
	}
		
	public Vector getCertificates()
	{
		return headerUtil.getCertificates();
	}
		
	public void setAlias(String alias)
	{
		headerUtil.setAlias(alias);
	}

	public String getAlias()
	{
		return headerUtil.getAlias();
	}
	
	public boolean isValidPrimary()
	{	
		try
		{
			String value = getData();
			
			// Empty data triggers loadData once; if the data is still empty, the empty string is
			// passed on anyway.
			if (value.length() == 0)
			{
				loadData();
				value = getData();
			}
			
			headerUtil.setInput(value);
			return headerUtil.checkPrimary();	
		}
		catch(ProtocolException ex)
		{
			// A ProtocolException is reported through handleError and becomes a false result
			// instead of propagating.
			handleError(ex);
			return false;
		}
	}
	
	public boolean isValidSecondary()
	{	
		try
		{
			String value = getData();
			
			if (value.length() == 0)
			{
				loadData();
				value = getData();
			}
			
			headerUtil.setInput(value);
			return headerUtil.checkSecondary();	
		}
		catch(ProtocolException ex)
		{
			handleError(ex);
			return false;
		}
	}
	
	public boolean isValidSecondaryAlias()
	{	
		return isValidSecondary();
	}
	
	public boolean isValidPrimaryAlias()
	{	
		return isValidPrimary();
	}
	
	public void signData() throws ProtocolException
	{	
		headerUtil.setInput(getHeaders());
		headerUtil.setData(getData());
		headerUtil.sign();
		
		setHeaders(headerUtil.getOutputHeaders());
		setData(headerUtil.getOutputData());
	}
		
	public void verifySignature() throws ProtocolException
	{
		headerUtil.setInput(getHeaders());
		headerUtil.setData(getData());
		headerUtil.verify();
		
		setHeaders(headerUtil.getOutputHeaders());
		setData(headerUtil.getOutputData());
	}

	public void encryptData() throws ProtocolException 
	{
		headerUtil.setInput(getHeaders());
		headerUtil.setData(getData());
		headerUtil.encrypt();
		
		setHeaders(headerUtil.getOutputHeaders());
		setData(headerUtil.getOutputData());
	}
		
	@Override
	protected String processConfig(PropertyReader property) throws ProtocolException 
	{
		// Writing UseCryptoAPI or UseInternalSecurityAPI updates both the helper and the base
		// class. Reading them falls to the next branch and is answered by the helper alone.
		if (!property.isRead() && (property.matches("UseCryptoAPI") || property.matches("UseInternalSecurityAPI")))
		{
			headerUtil.handleProperty(property);
			return super.processConfig(property);
		}
		else if (property.matches("UseCryptoAPI") || property.matches("UseInternalSecurityAPI") || property.matches("UsePSS") || property.matches("UseOAEP") || property.matches("RequirePSS") ||
				property.matches("RequireOAEP") || property.matches("OAEPRSAHashAlgorithm") || property.matches("OAEPMGF1HashAlgorithm") || property.matches("OAEPParams"))
		{
			return headerUtil.handleProperty(property);
		}
		else if (property.matches("LocalFile"))
		{
			if (property.isRead())
			{
				return getLocalFile();
			}

			// A write returns an empty string, while a read returns the current local file.
			setLocalFile(property.getValue());
			return "";
		}
		
		return super.processConfig(property);
	}

}
