package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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

	@Test
	void aJsonDictionaryElementIsKeyedByItsId(@TempDir Path dir) throws Exception {
		Path dictionary = dir.resolve("4010.json");
		Files.writeString(dictionary, "{\"Segments\":{\"BEG\":{\"elements\":["
				+ "{\"id\":\"353\",\"datatype\":\"ID\"},{\"id\":\"C001\",\"name\":\"Unit\",\"components\":[{\"datatype\":\"ID\"},{\"datatype\":\"R\"}]}]}}}");
		SchemaLoader loader = new SchemaLoader();
		loader.loadFromNamedStream("*{\"Release\":\"4010\",\"DocumentType\":\"850\",\"TransactionSet\":[{\"id\":\"BEG\"}]}",
				null, dictionary.toString());
		Segment2 beg = (Segment2) ((DataModel) loader.getTables().get(0)).getChild(0);
		assertEquals("353", beg.getField(0).getAlias());
		assertEquals("Unit", beg.getField(1).getName());
		assertEquals("C00102", beg.getGroupField(1).particleAt(1).getAlias());
	}
}
