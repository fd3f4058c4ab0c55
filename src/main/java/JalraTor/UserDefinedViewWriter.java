package JalraTor;

import cdata.sql.ILogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the user defined views file that UserDefinedViewReader reads: each entry becomes a member
 * named as the view with its SQL under "query". The file is replaced when the writer is closed.
 */
class UserDefinedViewWriter {

    private final String path;
    private final ILogger logger;
    private JsonBuilder json;
    private int count;

    public UserDefinedViewWriter(String path, ILogger logger) {
        this.path = path;
        this.logger = logger;
    }

    public void open() {
        this.json = new JsonBuilder();
        this.json.beginObject();
        this.count = 0;
    }

    public void writeEntry(String name, String query) {
        this.json.writeName(name);
        this.json.beginObject();
        this.json.addProperty("query", query);
        this.json.endObject();
        this.count++;
    }

    public void close() throws IOException {
        if (this.json == null) {
            return;
        }
        this.json.endObject();
        File file = new File(this.path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), this.json.toString().getBytes(StandardCharsets.UTF_8));
        this.json = null;
        if (this.logger != null) {
            this.logger.log(2, LogCategory.METADATA, "Wrote {0} user defined views to {1}.", this.count, this.path);
        }
    }
}
