package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignerHelperTest {

	// The example request and keys of the Amazon S3 Signature Version 4 documentation.
	private static final long SIGNING_TIME = 1369353600000L;
	private static final String EMPTY = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

	private SignerHelper signer() {
		SignerHelper signer = new SignerHelper(null);
		signer.setCredentials("AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "");
		signer.setSigningTime(SIGNING_TIME);
		return signer;
	}

	@Test
	void signsAnS3RequestAsTheDocumentationDoes() {
		Vector headers = new Vector();
		headers.add(new HeaderEntry("Range", "bytes=0-9"));
		TextBuffer auth = new TextBuffer();
		signer().signV4(false, "GET", "us-east-1", "https://examplebucket.s3.amazonaws.com/test.txt", new Vector(), headers, EMPTY, auth);
		assertEquals("AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, "
				+ "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, "
				+ "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41", auth.getText());
		assertEquals(3, headers.size());
	}

	@Test
	void presignsAUrlAsTheDocumentationDoes() {
		SignerHelper signer = signer();
		signer.setExpiration(86400);
		TextBuffer query = new TextBuffer();
		signer.signV4(true, "GET", "us-east-1", "https://examplebucket.s3.amazonaws.com/test.txt", new Vector(), new Vector(), "UNSIGNED-PAYLOAD", query);
		assertTrue(query.getText().endsWith("&X-Amz-Signature=aeeed9bbccd4d02ee5c0109b86d86835f995330da4c265957d157751f604d404"), query.getText());
		assertTrue(query.getText().contains("X-Amz-Credential=AKIAIOSFODNN7EXAMPLE%2F20130524%2Fus-east-1%2Fs3%2Faws4_request"));
	}

	@Test
	void aProfileTakesItsKeysFromItsSourceProfile(@TempDir File dir) throws IOException {
		Files.write(new File(dir, "credentials").toPath(), ("[default]\naws_access_key_id = AK1\naws_secret_access_key = SK1\n"
				+ "[base]\naws_access_key_id=AK2\naws_secret_access_key=SK2\naws_session_token=TOKEN\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "config").toPath(), ("[profile admin]\nrole_arn = arn:aws:iam::1:role/admin\nsource_profile = base\n"
				+ "region = eu-west-1\n").getBytes(StandardCharsets.UTF_8));
		SignerHelper signer = new SignerHelper(null);
		signer.loadProfile("admin", dir.getPath());
		assertEquals("AK2", signer.getAccessKey());
		assertEquals("SK2", signer.getSecretKey());
		assertEquals("TOKEN", signer.getSessionToken());
		assertEquals("arn:aws:iam::1:role/admin", signer.getRoleArn());
		assertEquals("eu-west-1", signer.getRegion());

		StringList names = new StringList();
		signer.listProfiles(dir.getPath(), names);
		assertEquals(6, names.size());
		assertEquals("admin", names.get(5));
		assertThrows(ProtocolException.class, () -> signer.loadProfile("missing", dir.getPath()));
	}
}
