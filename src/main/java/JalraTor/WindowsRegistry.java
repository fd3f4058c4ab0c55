package JalraTor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reads values of the current user's Windows registry through the system's reg.exe.
 */
class WindowsRegistry {

	/**
	 * The value named name under HKEY_CURRENT_USER\path, as text; a REG_DWORD or REG_QWORD is given
	 * in decimal. Throws when the key or the value does not exist.
	 */
	static String readValue(String path, String name) throws IOException, InterruptedException {
		Process process = new ProcessBuilder("reg", "query", "HKCU\\" + path, "/v", name).redirectErrorStream(true).start();
		String found = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
			String line;
			while ((line = in.readLine()) != null) {
				String[] parts = line.trim().split("\\s{2,}|\\t", 3);
				if (found == null && parts.length >= 2 && parts[0].equalsIgnoreCase(name) && parts[1].startsWith("REG_")) {
					String data = parts.length > 2 ? parts[2] : "";
					if ((parts[1].equals("REG_DWORD") || parts[1].equals("REG_QWORD")) && data.startsWith("0x")) {
						data = Long.toString(Long.parseUnsignedLong(data.substring(2), 16));
					}
					found = data;
				}
			}
		}
		if (process.waitFor() != 0 || found == null) {
			throw new IOException("Registry value \"" + name + "\" not found under HKEY_CURRENT_USER\\" + path + ".");
		}
		return found;
	}
}
