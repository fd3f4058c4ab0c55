package JalraTor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searches a directory ticket cache ("DIR:path", "DIR::file" or a plain directory) for the
 * credential cache whose default principal is in the service's realm, and the user's when a user
 * is given. The caches are read in the MIT file format, versions 3 and 4.
 */
final class TicketCacheFinder {

    private TicketCacheFinder() {
    }

    /**
     * The path of the first matching cache, the collection's primary one first; null when none
     * matches.
     */
    static String find(String ticketCache, String realm, String user) throws IOException {
        List<File> candidates = new ArrayList<File>();
        if (StringUtils3.startsWith(ticketCache, "DIR::", true)) {
            candidates.add(new File(ticketCache.substring(5)));
        } else {
            File dir = new File(StringUtils3.startsWith(ticketCache, "DIR:", true) ? ticketCache.substring(4) : ticketCache);
            File primary = new File(dir, "primary");
            if (primary.isFile()) {
                String name = new String(Files.readAllBytes(primary.toPath()), StandardCharsets.UTF_8).trim();
                if (!name.isEmpty()) candidates.add(new File(dir, name));
            }
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (file.isFile() && !file.getName().equals("primary") && !candidates.contains(file)) candidates.add(file);
                }
            }
        }
        for (File file : candidates) {
            String principal = file.isFile() ? readPrincipal(file) : null;
            if (principal != null && matches(principal, realm, user)) return file.getAbsolutePath();
        }
        return null;
    }

    private static boolean matches(String principal, String realm, String user) {
        int at = principal.lastIndexOf('@');
        String name = principal.substring(0, at);
        String principalRealm = principal.substring(at + 1);
        if (!StringUtils3.isNullOrEmpty(realm) && !principalRealm.equalsIgnoreCase(realm)) return false;
        if (StringUtils3.isNullOrEmpty(user)) return true;
        return user.indexOf('@') >= 0 ? user.equalsIgnoreCase(principal) : user.equalsIgnoreCase(name);
    }

    /**
     * The default principal of a cache file as name@REALM, null when the file is no cache of a
     * version read here.
     */
    private static String readPrincipal(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int version = in.readUnsignedShort();
            if (version != 0x0503 && version != 0x0504) return null;
            if (version == 0x0504) in.skipBytes(in.readUnsignedShort());
            in.readInt();
            int count = in.readInt();
            String principalRealm = readString(in);
            StringBuilder name = new StringBuilder();
            for (int i = 0; i < count; i++) {
                if (i > 0) name.append('/');
                name.append(readString(in));
            }
            return name + "@" + principalRealm;
        } catch (java.io.EOFException e) {
            return null;
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > 65536) throw new IOException("Invalid string length in the ticket cache: " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
