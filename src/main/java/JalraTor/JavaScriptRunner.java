package JalraTor;

import java.util.Hashtable;

/**
 * Runs event scripts on one context of the engine: the event's items and properties become the
 * script's input, output and extra items before the script at the event's path runs on it.
 */
class JavaScriptRunner {
    private final ExecutionContext2 context;

    public JavaScriptRunner(ExecutionContext2 context) {
        this.context = context;
    }

    public void runEvent(String name, ItemAdapter input, Hashtable parameters, ItemAdapter output, ItemAdapter extra)
            throws ConnectorException {
        RequestContext settings = this.context.getSettings();
        if (input != null) {
            StringUtils3.copyRow(input, new ItemAdapter(settings.getInputNode(), true), true);
        }
        if (parameters != null) {
            ScriptHost.applyProperties(settings, parameters);
        }
        if (output != null) {
            StringUtils3.copyRow(output, new ItemAdapter(settings.getCurrentItem(), true), true);
        }
        if (extra != null) {
            StringUtils3.copyRow(extra, new ItemAdapter(settings.getRow(), true), true);
        }
        this.context.open(name);
    }
}
