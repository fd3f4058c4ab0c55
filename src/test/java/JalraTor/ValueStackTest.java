package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ValueStackTest {

	@Test
	void nestedContainersAreRebuiltAsOneValueOnceTheOuterOneCloses() throws Exception {
		ValueStack stack = new ValueStack();
		stack.push("/json/a");
		stack.setTopAll("a");
		stack.bindAll("b", "1");
		stack.applyToAll("c");
		stack.bindAll("", "\"x\"");
		stack.setTopAll("c");
		stack.bindAll("d", "null");
		stack.closeAll();
		stack.resetAll();
		assertFalse(stack.topIsValid());
		stack.closeAll();
		assertTrue(stack.topIsValid());
		assertEquals("/json/a", stack.getTopName());
		assertEquals("{\"b\":1,\"c\":[\"x\",{\"d\":null}]}", stack.getTopString());
		stack.pop();
		assertTrue(stack.isEmpty());
	}

	@Test
	void eachEntryStartsAtItsOwnContainerAndLooseLayoutSpacesSeparators() throws Exception {
		ValueStack stack = new ValueStack();
		stack.setFirstFlag(false);
		stack.setSecondFlag(false);
		stack.push("/json/list");
		stack.applyToAll("list");
		stack.bindAll("", "1");
		stack.push("/json/list/[2]");
		stack.setTopAll("");
		stack.bindAll("k", "2");
		stack.closeAll();
		assertTrue(stack.topIsValid());
		assertEquals("{\"k\": 2}", stack.getTopString());
		stack.pop();
		stack.resetAll();
		assertEquals("[1, {\"k\": 2}]", stack.getTopString());
	}
}
