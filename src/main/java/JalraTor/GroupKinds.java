package JalraTor;

import java.util.HashSet;
import java.util.Set;

/**
 * The names of the keywords that run their children as one block when their condition or case
 * holds, and so may hold a finally block.
 */
public class GroupKinds {
    static final Set<String> GROUPS = new HashSet<String>();

    static {
        GROUPS.add("if");
        GROUPS.add("else");
        GROUPS.add("select");
        GROUPS.add("case");
        GROUPS.add("default");
        GROUPS.add("match");
        GROUPS.add("while");
        GROUPS.add("catch");
    }
}
