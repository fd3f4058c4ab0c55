package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class ScriptSessionTest {

    private static RequestContext run(String text, RowKey input) throws Exception {
        ScriptSession script = new ScriptSession(null);
        script.load(null, "test.rsb", text, null, null);
        RequestContext context = new RequestContext(null, null, null);
        context.getInputNode().copyFrom(input, true);
        script.run(context);
        return context;
    }

    @Test
    void formattersAndEnumReadEachValueOfAnAttribute() throws Exception {
        RowKey input = new RowKey();
        input.setAttribute("name", "ann");
        Vector tags = new Vector();
        tags.add("a");
        tags.add("b");
        input.setAttributeValues("tag", tags);
        RequestContext context = run("<rsb:script>"
                + "<rsb:set item=\"out\" attr=\"greeting\" value=\"hello [_input.name]\"/>"
                + "<rsb:set item=\"out\" attr=\"seen\" value=\"\"/>"
                + "<rsb:enum item=\"_input\" attr=\"tag\">"
                + "<rsb:set item=\"out\" attr=\"seen\" value=\"[out.seen][_index]=[_value];\"/>"
                + "</rsb:enum>"
                + "</rsb:script>", input);
        RowKey out = context.findItem("out");
        assertEquals("hello ann", out.getAttribute("greeting"));
        assertEquals("0=a;1=b;", out.getAttribute("seen"));
    }
}
