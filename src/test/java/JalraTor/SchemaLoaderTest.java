package JalraTor;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SchemaLoaderTest {

	@Test
	void x12VersionsWithOneLeadingZeroFindTheirTable() {
		SchemaLoader loader = new SchemaLoader();
		loader.loadFromStream(new ByteArrayInputStream("<schema name=\"00401-850\"/>".getBytes(StandardCharsets.UTF_8)), 1);
		X12Parser x12 = new X12Parser();
		x12.setName("04010");
		DataModel found = loader.findTable(x12, "850");
		assertNotNull(found);
		assertSame(loader.getTables().get(0), found);
		EdifactParser edifact = new EdifactParser();
		edifact.setName("04010");
		assertNull(loader.findTable(edifact, "850"));
	}
}
