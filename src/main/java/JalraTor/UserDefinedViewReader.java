package JalraTor;

import cdata.sql.ILogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the user defined views file: a JSON object with one member a view, named as the view and
 * holding its SQL under "query", as {"MyView": {"query": "SELECT * FROM Customers"}}. A file that
 * does not exist yet holds no views.
 */
class UserDefinedViewReader {

    private final String path;
    private final ILogger logger;
    private JsonReader json;
    private int count;
    private int index = -1;

    public UserDefinedViewReader(String path, ILogger logger) {
        this.path = path;
        this.logger = logger;
    }

    public void load() throws IOException {
        this.index = -1;
        this.count = 0;
        File file = new File(this.path);
        if (!file.exists()) {
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return;
        }
        this.json = new JsonReader();
        this.json.setOption("StringProcessingOptions=1");
        this.json.setInput(text);
        this.json.parse();
        if (!this.json.setPath("/json") || this.json.getNodeType() != JsonReader.TYPE_OBJECT) {
            throw new IOException("The views file " + this.path + " must hold a JSON object of views.");
        }
        this.count = this.json.getChildCount();
        if (this.logger != null) {
            this.logger.log(2, LogCategory.METADATA, "Read {0} user defined views from {1}.", this.count, this.path);
        }
    }

    /**
     * Moves to the next view; false after the last.
     */
    public boolean advance() {
        if (this.index + 1 >= this.count) {
            return false;
        }
        this.index++;
        return true;
    }

    public String getName() {
        this.json.setPath("/json");
        return this.json.getChildName(this.index);
    }

    /**
     * The view's SQL, or null when it has none.
     */
    public String getQuery() {
        String name = getName();
        if (!this.json.setPath("/json/" + name + "/query") || this.json.getNodeType() == JsonReader.TYPE_NULL) {
            return null;
        }
        return this.json.getText();
    }
}
