package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSchemaParserTest {

	@TempDir
	Path dir;

	private String write(String name, String xml) throws Exception {
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	@Test
	void buildsLoopsSegmentsAndFieldsThroughIncludes() throws Exception {
		write("X12.Segment", "<Config><Segments>"
				+ "<Segment name=\"ST\" info=\"Transaction Set Header\"><Data ref=\"F143\"/><Data ref=\"F329\"/></Segment>"
				+ "<Segment name=\"N1\"><Data ref=\"F98\"/><Composite ref=\"C001\" minOccurs=\"0\"/></Segment>"
				+ "<Composite name=\"C001\"><Data ref=\"F355\"/><Data ref=\"F1018\" minOccurs=\"0\"/></Composite>"
				+ "</Segments><Elements>"
				+ "<Data name=\"F143\" type=\"string\" minLength=\"3\" maxLength=\"3\"/>"
				+ "<Data name=\"F329\" type=\"string\" minLength=\"4\" maxLength=\"9\"/>"
				+ "<Data name=\"F98\" type=\"string\" minLength=\"2\" maxLength=\"3\"/>"
				+ "<Data name=\"F355\" type=\"string\" minLength=\"2\" maxLength=\"2\"/>"
				+ "<Data name=\"F1018\" type=\"decimal\" minLength=\"1\" maxLength=\"15\"/>"
				+ "</Elements></Config>");
		String path = write("850.config", "<Config><Format standard=\"X12\" version=\"4010\"/>"
				+ "<Message><MessageType>850</MessageType></Message><Include href=\"X12.Segment\"/>"
				+ "<Group name=\"Message\"><Segment ref=\"ST\"/>"
				+ "<Group name=\"Loop_N1\" minOccurs=\"0\" maxOccurs=\"unbounded\"><Segment ref=\"N1\"/></Group>"
				+ "</Group></Config>");
		DataModel model = new ConfigSchemaParser().parse(path);
		assertEquals("850_4010_X12", model.getName());
		assertEquals(2, model.getChildCount());
		Segment2 st = (Segment2) model.getChild(0);
		assertEquals("ST", st.getName());
		assertEquals(2, st.getFieldCount());
		assertEquals(9, ((SdeElement) st.getField(1)).getMaxLength());
		LoopSegment loop = (LoopSegment) model.getChild(1);
		assertEquals(-1, loop.getMaxOccurs());
		assertEquals(0, loop.getMinOccurs());
		Segment2 n1 = (Segment2) loop.getChild(0);
		assertTrue(n1.getField(1) instanceof SequenceParticle);
		assertEquals(7, ((SdeElement) ((SequenceParticle) n1.getField(1)).particleAt(1)).getType());
	}

	@Test
	void unknownReferenceFails() throws Exception {
		String path = write("bad.config", "<Config><Group name=\"M\"><Segment ref=\"ZZZ\"/></Group></Config>");
		assertThrows(ProtocolException.class, () -> new ConfigSchemaParser().parse(path));
	}
}
