package cdata.jdbc.jdbcodbc;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * A PostgreSQL server for the tests that need stored procedures: Debian's PostgreSQL binaries
 * run a new cluster in a temporary folder on a free loopback port, once for the whole run, as the
 * postgres user when the tests run as root (the server refuses root). It is reached through
 * Debian's PostgreSQL ODBC driver (odbc-postgresql).
 */
final class LocalPostgres {

	private static String odbcConnection;

	private LocalPostgres() {
	}

	/** The ODBC connection string of the running server, started on the first call. */
	static synchronized String odbcConnection() throws Exception {
		if (odbcConnection == null) {
			odbcConnection = start();
		}
		return odbcConnection;
	}

	private static String start() throws Exception {
		Path bin = binaries();
		boolean root = "root".equals(System.getProperty("user.name"));
		Path dir = Files.createTempDirectory("jdbcodbc-pg");
		if (root) {
			run(List.of("chown", "postgres", dir.toString()), false);
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path data = dir.resolve("data");
		run(List.of(bin.resolve("initdb").toString(), "-D", data.toString(), "-U", "postgres", "-A", "trust"), root);
		run(List.of(bin.resolve("pg_ctl").toString(), "-D", data.toString(), "-l", dir.resolve("log").toString(), "-w", "-o",
				"-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1", "start"), root);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				run(List.of(bin.resolve("pg_ctl").toString(), "-D", data.toString(), "-m", "immediate", "stop"), root);
			} catch (Exception ignored) {
			}
		}));
		return "DRIVER={PostgreSQL Unicode};Servername=127.0.0.1;Port=" + port + ";Database=postgres;UID=postgres";
	}

	private static Path binaries() throws IOException {
		File[] versions = new File("/usr/lib/postgresql").listFiles();
		if (versions != null) {
			for (File version : versions) {
				if (new File(version, "bin/pg_ctl").canExecute()) {
					return version.toPath().resolve("bin");
				}
			}
		}
		throw new IOException("PostgreSQL's server binaries are not installed (Debian: postgresql)");
	}

	private static void run(List<String> command, boolean asPostgres) throws Exception {
		List<String> line = new ArrayList<>();
		if (asPostgres) {
			line.addAll(List.of("runuser", "-u", "postgres", "--"));
		}
		line.addAll(command);
		Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IOException(String.join(" ", line) + " failed: " + output);
		}
	}
}
