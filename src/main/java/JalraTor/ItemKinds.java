package JalraTor;

import java.util.HashSet;
import java.util.Set;

/**
 * The names of the keywords that run their children once for each item they give, and so may
 * hold a finally block.
 */
public class ItemKinds {
    static final Set<String> ITEMS = new HashSet<String>();

    static {
        ITEMS.add("call");
        ITEMS.add("push");
        ITEMS.add("enum");
    }
}
