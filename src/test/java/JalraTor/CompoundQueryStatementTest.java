package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The statement that unites the slices of a horizontally sliced query.
 */
class CompoundQueryStatementTest {

	@Test
	void cloneCopiesEachSliceAndNothingElse() throws Exception {
		CompoundQueryStatement union = new CompoundQueryStatement();
		union.addStatement(SqlParser.Parse("SELECT a FROM t WHERE a = 1").getSelect());
		union.addStatement(SqlParser.Parse("SELECT a FROM t WHERE a = 2").getSelect());

		List<SqlQueryStatement> copies = ((CompoundQueryStatement) union.clone()).getStatements();
		assertEquals(2, copies.size());
		for (int i = 0; i < 2; i++) {
			assertNotSame(union.getStatements().get(i), copies.get(i));
			assertEquals("t", copies.get(i).getTableName());
		}
	}
}
