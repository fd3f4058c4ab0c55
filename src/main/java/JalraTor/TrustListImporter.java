/*
 * Reads trust service status lists into provider, service and certificate objects, and verifies a
 * certificate against a set of trusted certificates. importTrustedCertificates resolves its input
 * as a file, a URL or the list text itself, then passes the text to a new importer. That
 * importer's parseTrustList walks the XML by indexed paths and adds every certificate it finds to
 * the caller's vector. verifyChain accepts a self-signed certificate only by matching it against
 * the trusted set. Any other certificate must chain to a self-signed trusted anchor and then pass
 * the CRLs it names. exportCertificate writes a certificate's encoded bytes to a new temporary
 * file and returns the file name.
 */
package JalraTor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

class TrustListImporter
{
	/**
	 * Input handed to XmlDocument.setInput. importTrustedCertificates sets it to the list text
	 * itself, after any file read or download.
	 */
	private String location;
	/**
	 * Providers collected by parseTrustList; reset replaces this with an empty vector.
	 */
	private Vector providers;
	
	public TrustListImporter()
	{
		reset();
	}
	
	public void reset()
	{
		location = "";
		providers = new Vector();
	}
	
	public void setLocation(String value)
	{
		location = value;
	}

	public void addProvider(TrustServiceProvider provider)
	{
		providers.add(provider);
	}

	public void parseTrustList(Vector list) 
		throws Exception
	{
		XmlDocument element = new XmlDocument(null, new Object());
		element.setBuildDom(true);
		element.setInput(location);
	
		String root = "/TrustServiceStatusList/TrustServiceProviderList/";
		String path;
		element.setXPath(root);
		int providerCount = element.getChildCount();
		// Path positions count from 1, so the second provider is read under
		// /TrustServiceStatusList/TrustServiceProviderList/[2]/.
		for (int i=1; i<=providerCount; i++)
		{
			String providerRoot = root + "[" + i + "]/";
			
			// Get TrustServiceProvider info
			TrustServiceProvider provider = new TrustServiceProvider();
			String providerName = element.getElement(providerRoot + "TSPInformation/TSPName/Name").getText();
			provider.setName(providerName);
			
			String tspTradeName = element.getElement(providerRoot + "TSPInformation/TSPTradeName/Name").getText();
			provider.setTradeName(tspTradeName);
			
			String tspURI = element.getElement(providerRoot + "TSPInformation/TSPAddress/ElectronicAddress/URI").getText();
			provider.setUri(tspURI);
				
			// Get ServiceInformation
			String servicesRoot = providerRoot + "TSPServices/";
			// The element's XPath is moved to each nested level only to read its child count. The
			// outer loops keep the counts they read earlier, so these moves do not change how many
			// providers or services are read.
			element.setXPath(servicesRoot);
			int serviceCount = element.getChildCount();
			for (int j=1; j<=serviceCount; j++)
			{
				String serviceRoot = servicesRoot + "[" + j + "]/";
				
				TrustService service = new TrustService();
				String serviceName = element.getElement(serviceRoot + "ServiceInformation/ServiceName/Name").getText();
				service.setName(serviceName);
				
				path = serviceRoot + "ServiceInformation/ServiceDigitalIdentity/";
				element.setXPath(path);
				int certCount = element.getChildCount();
				for (int k=1; k<=certCount; k++)
				{
					String repository = path + "[" + k + "]/";
					String content = element.getElement(repository + "X509Certificate").getText();
					// The base64 body is wrapped in PEM begin and end lines, joined by CRLF,
					// before it is given to Certificate2.
					content = "-----BEGIN CERTIFICATE-----\r\n" + content + "\r\n-----END CERTIFICATE-----";
					Certificate2 certificate = new Certificate2(9, content, "", "*");
					service.addCertificate(certificate);
					// Each certificate goes both into its service and into the caller's flat
					// vector, which is appended to and never cleared here.
					list.add(certificate);
				}
				
				provider.addService(service);
			}
			
			addProvider(provider);
		}
	}
	
	public static void verifyChain(Certificate2 untrusted, Vector trustedCertificates)
	throws ProtocolException
	{
		// With no certificate or no trusted certificates, the method returns without checking
		// anything. Otherwise, any nonzero validity status is rejected before the chain is
		// examined.
		if (untrusted == null)
			return;
		
		if (trustedCertificates.size() == 0)
			return;
		
		// Reject the certificate if it is expired
		if (untrusted.getValidityStatus() != 0)
			throw new ProtocolException(690, "The certificate is expired.");
	
		// If the certificate is a self-signed certificate
		if (isSelfSigned(untrusted))
		{
			// A self-signed certificate is trusted only if some trusted certificate has the same
			// issuer and subject (by namesEqual) and an equal serial number. This branch makes no
			// CRL check.
			boolean trusted = false;
			for (int i=0; i<trustedCertificates.size(); i++)
			{
				Certificate2 certificate = (Certificate2) trustedCertificates.get(i);
	
				if (!StringUtils3.namesEqual(untrusted.getIssuer(), certificate.getIssuer()))
					continue;
	
				if (!StringUtils3.namesEqual(untrusted.getSubject(), certificate.getSubject()))
					continue;
	
				if (!untrusted.getSerialNumber().equals(certificate.getSerialNumber()))
					continue;
	
				trusted = true;
				break;
			}
	
			if (trusted)
				return;
			else
				throw new ProtocolException(690, "Certificate chain verification failed. The root certificate is not trusted: \"" + untrusted.getSubject() + "\"");
		}
	
		// First, verify the certificate chain
		Vector rootCerts = new Vector();
		// Self-signed trusted certificates become path anchors; the others go into this second
		// vector as intermediates the path may pass through.
		Vector concatenatedSelfSignedCerts = new Vector();
		for (int i=0; i<trustedCertificates.size(); i++)
		{
			if (isSelfSigned((Certificate2) trustedCertificates.get(i)))
				rootCerts.add(trustedCertificates.get(i));
			else
				concatenatedSelfSignedCerts.add(trustedCertificates.get(i));
		}
		
		// The path is built first, so CRLs are fetched only for a certificate that chains to an
		// anchor.
		buildChain(untrusted, rootCerts, concatenatedSelfSignedCerts);
	
		// Verify the certificate's revocation status
		checkRevocation(untrusted);
	}
	
	public static void importTrustedCertificates(String data, 
			Vector trustedCertificateList, 
			String charset, 
			int timeout) 
		throws ProtocolException
	{
		// Blank input imports nothing and leaves the list untouched.
		if (data == null || data.trim().length() == 0)
			return;

		if (charset == null || charset.trim().length() == 0)
			charset = "ISO-8859-1";
		
		try
		{
			// An existing path is read as a file. Input that looks like a path but names no file
			// is an error. Anything else goes on as a URL or as list text.
			if ((new File(data)).exists())
			{
				// Read the trust list from the file
				data = readFileText(data, charset);
			}
			else if (isFileReference(data))
			{
				throw new ProtocolException(303, "Could not find file '" + data + "'.");
			}

			if (StringUtils3.isEmpty(data))
				throw new ProtocolException(0, "The trusted certificates data is empty.");
				
			// Only the first ten characters, lowercased, are checked for an http or https scheme.
			String temp = data.substring(0, 10).toLowerCase();
			if (temp.startsWith("http://") || temp.startsWith("https://"))
			{
				data = fetchText(data, charset, timeout);
			}
			
			TrustListImporter importer = new TrustListImporter();
			importer.setLocation(data);
			importer.parseTrustList(trustedCertificateList);
		}
		catch (Exception e)
		{
			// Every failure, including the ProtocolExceptions raised above, is rewrapped with code
			// 691 and the cause's message.
			throw new ProtocolException(e, 691, "Failed to import trusted certificates : " + ProtocolException.getErrorMessage(e));
		}
	}
	
	public static String exportCertificate(String content, 
			int contentType, 
			String certId, 
			String location, 
			Object remoteConnection) 
	throws ProtocolException
	{
		// A blank id becomes "*".
		if (certId == null || certId.trim().length() == 0)
			certId = "*";
		
		Certificate2 cert = new Certificate2(contentType, 
			content, 
			"",
			certId);
		byte[] certBytes = cert.getEncoded();
		String aliasName = "";
		
		String fileName;
		
		// Only content type 8 passes the content to createTempFile; every other type passes an
		// empty string.
		if (contentType == 8)
			fileName = FileTypeTable.createTempFile(location, content, remoteConnection);
		else
			fileName = FileTypeTable.createTempFile(location, "", remoteConnection);
		
		OutputStream out = null;
		try 
		{
			out = new FileOutputStream(fileName);
			out.write(certBytes);
			out.flush();
		}
		catch (IOException ioe)
		{
			throw new ProtocolException(ioe);
		}
		finally
		{
			// A failure on close is ignored.
			if (out != null)
				try { out.close(); } catch (IOException ioe2) { }
		}

		return fileName;	
	}

	private static String readFileText(String path, String charset) 
		throws IOException
	{
		FileInputStream in = null;
		try
		{
			File file = new File(path);
			in = new FileInputStream(path);
			// The buffer is sized from File.length and filled by one read, then decoded with the
			// charset.
			byte[] bytes = new byte[(int) file.length()];
			in.read(bytes);
			return new String(bytes, charset);
		}
		finally
		{
			if (in != null)
			{
				try { in.close(); } catch (IOException e) {}
			}
		}
	}

	private static String fetchText(String uri, String charset, int timeout) throws IOException
	{
		RestClient conn = new RestClient(null, new Object());
		conn.setTimeout(timeout);
		conn.get(uri);
		byte[] bytes = conn.getResponseBytes();
		return new String(bytes, charset);
	}

	private static boolean isFileReference(String reference)
	{
		// Input longer than 256 characters, or containing a URL scheme or any of * ? " < > |, is
		// not a file path. For example, "data.xml" counts as a path, while "a*b.xml" does not.
		if (reference.length() > 256)
			return false;
		
		String[] values = {"http://", "https://", "*", "?", "\"", "<", ">", "|"};
		for (int i=0; i<values.length; i++)
		{
			if (reference.contains(values[i]))
				return false;
		}

		return true;
	}

	private static boolean isSelfSigned(Certificate2 untrusted)
	{
		try
		{
			// A certificate counts as self-signed when its signature verifies with its own public
			// key; any exception means it does not.
			untrusted.getX509Certificate().verify(untrusted.getPublicKey());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private static void buildChain(Certificate2 untrusted,
			Vector trustedCertificates,
			Vector concatenatedSelfSignedCertificates)
		throws ProtocolException
	{
		// Select the certificate to build a path to
		X509CertSelector selector = new X509CertSelector(); 
		selector.setCertificate(untrusted.getX509Certificate());

		// The self-signed certificates act as trust anchors
		Set trustSet = new HashSet();
		for (int i=0; i<trustedCertificates.size(); i++)
		{
			// Anchors are created with no name constraints (null).
			trustSet.add(new TrustAnchor(((Certificate2) trustedCertificates.get(i)).getX509Certificate(), null));
		}

		Set certs = new HashSet();
		for (int i=0; i<concatenatedSelfSignedCertificates.size(); i++)
		{
			certs.add(((Certificate2) concatenatedSelfSignedCertificates.get(i)).getX509Certificate());
		}
		
		try
		{
			PKIXBuilderParameters buildParams = new PKIXBuilderParameters(trustSet, selector);
			// PKIX revocation checking is off here; checkRevocation checks revocation afterwards
			// through the certificate's CRLs.
			buildParams.setRevocationEnabled(false);
	
			// Specify a CertStore containing untrusted certificates
			CollectionCertStoreParameters ccsp = new CollectionCertStoreParameters(certs);
			CertStore store = CertStore.getInstance("Collection", ccsp);
			buildParams.addCertStore(store);
			
			// Build and verify the certification chain
			CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
			PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(buildParams);
	
			if (result == null)
				throw new ProtocolException(690, "Faile to build certificate chain.");
		}
		catch (Exception e)
		{
			// Any builder failure, including finding no path, becomes error 690 with the cause's
			// message.
			throw new ProtocolException(690, ProtocolException.getErrorMessage(e));
		}
	}
	
	private static void checkRevocation(Certificate2 cert)
	throws ProtocolException
	{
		try
		{
		    // extract the CRL distribution point from the certificate
			X509Certificate certificate = cert.getX509Certificate();
			Vector crlDistPoints = getCrlUrls(cert);
		
	    	// download each CRL published over HTTP(S)
			for (int i=0; i<crlDistPoints.size(); i++)
			{
				String uri = ((String) crlDistPoints.get(i)).trim();
				// Only distribution points with an http or https scheme are fetched; all others
				// are skipped.
				if (!uri.startsWith("http://") && !uri.startsWith("https://"))
					continue;

				String text = fetchText(uri, "ISO-8859-1", 0);
				// ISO-8859-1 maps each byte to one character and back, so turning the downloaded
				// text back into bytes restores the CRL's original encoding for the parser.
				ByteArrayInputStream bais = new ByteArrayInputStream(text.getBytes("ISO-8859-1"));
			
				// create CRL importer 
				CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");        
	
		    	// create CRL 
		    	X509CRL crl = (X509CRL) certificateFactory.generateCRL(bais);
	
		    	// if the crl contains the certificate then it's revoked
		    	if (crl.isRevoked(certificate))
		    		throw new ProtocolException(690, "The certificate is revoked by CRL:" + uri);
			}
		}
		catch (Exception e)
		{
			throw new ProtocolException(690, "Failed to verify CRL.");
		}
	}

	private static Vector getCrlUrls(Certificate2 cert)
	{
		Vector urls = new Vector();
		
		byte[] crlDPExts = cert.getExtensionValue("2.5.29.31");
		if (crlDPExts == null || crlDPExts.length == 0)
			return urls;
		
		ByteArrayElement element = new ByteArrayElement(crlDPExts);
		// The extension bytes are decoded once as an outer element, and that element's content is
		// then decoded as the sequence of distribution points.
		element.decode(crlDPExts);

		DistributionPointsSeq dps = new DistributionPointsSeq();
		dps.decodeFrom(element.content, 0);
		
		for (int i=0; i<dps.childCount(); i++)
		{
			urls.add(((DistributionPoint) dps.childAt(i)).text);
		}

		return urls;
	}
	
}
