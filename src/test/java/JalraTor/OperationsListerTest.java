package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OperationsListerTest {

	@TempDir
	Path folder;

	@Test
	void anOperationInAnRssbusJarIsListedUnderItsMaskAndConnector() throws Exception {
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve("rssbusdemo.jar").toFile()))) {
			jar.putNextEntry(new ZipEntry("JalraTor/OperationsLister.class"));
			jar.closeEntry();
		}
		final List<RowKey> rows = new ArrayList<RowKey>();
		RequestContext context = new RequestContext(null, null, new ResponseWriter() {
			public void beginOperation(RequestContext c) {
			}

			public void writeItem(RequestContext c, RowKey row) {
				rows.add(row);
			}

			public void writeFooter(RequestContext c) {
			}

			public void writeError(RequestContext c, ConnectorException error) {
			}
		});
		context.getContext().rootDir = folder.toString();
		context.getInputNode().setAttribute("mask", "*.OperationsLister");
		context.getInputNode().setAttribute("connector", "*");

		new OperationsLister().execute(new ExecutionContext2(context));

		assertEquals(1, rows.size());
		assertEquals("JalraTor.OperationsLister", rows.get(0).getAttribute("rsb:name"));
		assertEquals("JalraTor", rows.get(0).getAttribute("rsb:connector"));
		assertEquals("rssbusdemo.jar", rows.get(0).getAttribute("rsb:library"));
	}
}
