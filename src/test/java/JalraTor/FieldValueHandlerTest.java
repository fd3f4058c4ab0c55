package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FieldValueHandlerTest {

	@Test
	void eachFieldHandsItsCodesToTheTable() {
		SymbolTable table = new SymbolTable();
		new FieldValueHandler(table).parse("<Fields><Field Name=\"Color\"><Value Code=\"R\"/>"
				+ "<Value Code=\"G\"/></Field><Field Name=\"Size\"><Value Code=\"L\"/></Field></Fields>");
		assertEquals(Arrays.asList("R", "G"), table.getList("Color"));
		assertEquals(Arrays.asList("L"), table.getList("Size"));
	}
}
