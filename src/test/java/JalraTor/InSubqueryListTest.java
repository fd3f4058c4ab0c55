package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Types;
import org.junit.jupiter.api.Test;

/**
 * The targets of an IN list, such as (a, b) IN (SELECT ...).
 */
class InSubqueryListTest {

	@Test
	void simplifyKeepsEveryTargetOfTheList() {
		InSubqueryList list = new InSubqueryList(null);
		Value first = new DoubleValue(Integer.valueOf(1), Types.INTEGER, false);
		Value second = new DoubleValue(Integer.valueOf(2), Types.INTEGER, false);
		list.addNode(first);
		assertSame(list, list.simplify(false));

		list.addNode(second);
		Condition2 group = list.simplify(false);
		assertEquals(2, group.getCount());
		assertSame(first, group.getNodeAt(0));
		assertSame(second, group.getNodeAt(1));
	}
}
