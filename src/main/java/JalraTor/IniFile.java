package JalraTor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

/// <summary>
/// Ini file that is set of sections.
/// </summary>
public class IniFile {
    private HashMap<String, Integer> indexByName = new HashMap<String, Integer>();

    private Vector<IniSection> sections = new Vector<IniSection>();

    /// <summary>
    /// Initializes a new instance of the IniFile class.
    /// </summary>

    public IniFile() {
        // insert global section at the beginning
        this.indexByName.put("", this.sections.size());
        this.sections.add(new IniSection(null));
    }

    /// <summary>
    /// Gets section names.
    /// </summary>

    public Vector<String> getSectionNames() {
        Vector<String> names = new Vector<String>();

        for (int i = 0; i < this.sections.size(); i++)
            names.add(this.sections.get(i).getName());

        return names;
    }

    /// <summary>
    /// Gets keys in specified section.
    /// </summary>
    /// <param name="section">Section to get keys from.</param>

    public Vector<String> getKeys(String section) {
        return this.getValues(section, null);
    }

    /// <summary>
    /// Gets key values.
    /// </summary>
    /// <param name="section">Section name.</param>
    /// <param name="key">Key name.</param>

    public Vector<String> getValues(String section, String key) {
        if (section == null)
            section = "";

        // Section names are looked up case-insensitively; the section keeps the name as given for
        // output.
        String keyName = section.toLowerCase();

        if (!indexByName.containsKey(keyName))
            return null;

        return this.sections.get(this.indexByName.get(keyName)).getValues(key);
    }

    /// <summary>
    /// Checks for presence of specified section.
    /// </summary>
    /// <param name="section">Section name.</param>
    /// <returns>Value indicating existence of specified section.</returns>

    public boolean hasSection(String section) {
        if (section == null)
            section = "";

        return indexByName.containsKey(section.toLowerCase());
    }

    /// <summary>
    /// Checks for presence of specified key.
    /// </summary>
    /// <param name="section">Section name.</param>
    /// <param name="key">Key name.</param>
    /// <returns>Value indicating existence of specified key.</returns>

    public boolean hasKey(String section, String key) {
        if (section == null)
            section = "";

        String keyName = section.toLowerCase();

        if (!indexByName.containsKey(keyName))
            return false;

        return this.sections.get(this.indexByName.get(keyName)).hasKey(key);
    }

    /// <summary>
    /// Gets key value.
    /// </summary>
    /// <param name="section">Section name.</param>
    /// <param name="key">Key name.</param>

    public String getValue(String section, String key) {
        if (section == null)
            section = "";

        String keyName = section.toLowerCase();

        if (!indexByName.containsKey(keyName))
            return null;

        return this.sections.get(this.indexByName.get(keyName)).getValue(key);
    }

    /// <summary>
    /// Sets key value.
    /// </summary>
    /// <param name="section">Section name.</param>
    /// <param name="key">Key name.</param>
    /// <param name="value">Value to set to the key.</param>

    public void setValue(String section, String key, String value) {
        if (section == null)
            section = "";

        String sectionName = section.toLowerCase();
        IniSection iniSection = null;

        // A missing section is created only for a non-null value, so addKey on an unknown section
        // does nothing.
        if (!indexByName.containsKey(sectionName)) {
            // add new section
            if (value != null) {
                iniSection = new IniSection(section);
                indexByName.put(sectionName, this.sections.size());
                this.sections.add(iniSection);
            }
        } else {
            iniSection = this.sections.get(this.indexByName.get(sectionName));
        }

        if (iniSection != null)
            iniSection.setValue(key, value);
    }

    /// <summary>
    /// Ensures specified key is presents.
    /// </summary>
    /// <param name="section">Section name.</param>
    /// <param name="key">Key name.</param>

    public void addKey(String section, String key) {
        this.setValue(section, key, null);
    }

    /// <summary>
    /// Removes section from config.
    /// </summary>
    /// <param name="section">Section name.</param>

    public void removeSection(String section) {
        if (section == null)
            section = "";

        String sectionName = section.toLowerCase();

        if (indexByName.containsKey(sectionName)) {
            int index = this.indexByName.get(sectionName);
            indexByName.remove(sectionName);
            // Removing a section shifts later vector entries down by one, so every stored index
            // above the removed one is decremented to keep the map in step.
            this.sections.removeElementAt(index);

            // correct index in indexByName

            Enumeration oldKeys = StringUtils3.keysOf(this.indexByName);
            String oldKey;

            while (oldKeys.hasMoreElements()) {
                oldKey = (String) oldKeys.nextElement();
                int oldIndex = this.indexByName.get(oldKey);
                if (oldIndex > index)
                    indexByName.put(oldKey, oldIndex - 1);
            }
        }
    }

    /// <summary>
    /// Adds value.
    /// </summary>
    /// <param name="section">Section name.</param>
    /// <param name="value">Value to add.</param>

    public void addSectionValue(String section, String value) {
        if (value == null)
            return;

        if (section == null)
            section = "";

        String sectionName = section.toLowerCase();
        IniSection iniSection = null;

        if (!indexByName.containsKey(sectionName)) {
            // add new section
            iniSection = new IniSection(section);
            indexByName.put(sectionName, this.sections.size());
            this.sections.add(iniSection);
        } else {
            iniSection = this.sections.get(this.indexByName.get(sectionName));
        }

        if (iniSection != null)
            iniSection.addKey(value);
    }

    /// <summary>
    /// Saves config into file through a temporary file,
    /// retrying the final move a few times.
    /// </summary>
    /// <param name="filename">Name of the file to save config to.</param>

    public void safeSave(String filename) throws ConnectorException {
        String tempName = filename + ".tmp";

        // The whole config is written to the .tmp file first, so a failed write never truncates
        // the target.
        StringUtils.ensureFileExists(tempName);
        this.saveToFile(tempName);

        int i = 0;

        while (true) {
            try {
                StringUtils.ensureFileExists(filename);

                if (StringUtils.renameFile(tempName, filename))
                    return;
                else
                    throw new ConnectorException("safeSave", "Can't move file from " + tempName + " to " + filename);
            } catch (Throwable ex) {
                // the file is occupied, wait a bit and try again

                i++;

                // Up to five attempts 10 ms apart, then the last failure is rethrown wrapped in
                // ConnectorException.
                if (i < 5) {
                    try {
                        Thread.sleep(10);
                    } catch (Throwable ex2) {
                        // continue
                    }
                } else
                    throw new ConnectorException("SafeSave", StringUtils3.stackTraceOf(ex), ex);
            }
        }
    }

    /// <summary>
    /// Saves the config into specified file.
    /// </summary>
    /// <param name="filename">Name of the file to save config to.</param>

    public void saveToFile(String filename) throws ConnectorException {
        this.saveToFileWith(null, filename);
    }

    /// <summary>
    /// Saves the config into specified file.
    /// </summary>
    /// <param name="context">Operating context.</param>
    /// <param name="filename">Name of the file to save config to.</param>

    public void saveToFileWith(OperationContext context, String filename) throws ConnectorException {
        if (StringUtils3.isBlank(filename))
            throw new DataFormatException("Filename must be set.");

        OutputStream stream = null;

        if (context == null) {
            try {
                stream = new FileOutputStream(filename);
            } catch (FileNotFoundException ex) {
                throw new DataFormatException(
                    "Cannot open file: " + StringUtils3.stackTraceOf(ex));
            }
        } else
            stream = ProtectedFiles.openOutput(context, filename, ProtectedFiles.LEVEL_PLAIN, false);

        try {
            this.writeTo(stream);
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (java.io.IOException ex) {
                // ignore
            }
        }
    }

    /// <summary>
    /// Writes the IniFile to stream.
    /// </summary>
    /// <param name="stream">Stream to write IniFile to.</param>

    public void writeTo(OutputStream stream) throws ConnectorException {
        if (stream == null)
            throw new DataFormatException("OutputStream is null.");

        byte[] buffer;

        for (int i = 0; i < this.sections.size(); i++) {
            buffer = StringUtils.getBytes(this.sections.get(i).serialize(), "utf-8");

            if (buffer != null) {
                try {
                    stream.write(buffer);
                } catch (IOException ex) {
                    throw new DataFormatException(
                            "Write error: " + StringUtils3.stackTraceOf(ex));
                }
            }
        }
    }

    /// <summary>
    /// Loads config from file, waiting briefly while a temporary
    /// file of a pending save exists.
    /// </summary>
    /// <param name="filename">Name of the file to load config from.</param>
    /// <returns>Loaded config from file.</returns>

    public static IniFile safeLoad(String filename) throws ConnectorException {
        String tempName = filename + ".tmp";
        int counter = 0;

        // counter rises by 10 per 10 ms sleep, so this waits at most about 100 ms for a pending
        // save to finish before loading anyway.
        while ((new File(tempName)).exists() && counter < 100) {
            try {
                Thread.sleep(10);
            } catch (Throwable ex) {
                throw new ConnectorException("SafeLoad", StringUtils3.stackTraceOf(ex), ex);
            }

            counter += 10;
        }

        return IniFile.loadFromFile(filename);
    }

    /// <summary>
    /// Loads config from file.
    /// </summary>
    /// <param name="filename">Name of the file to load config from.</param>
    /// <returns>Loaded config from file.</returns>

    public static IniFile loadFromFile(String filename) throws ConnectorException  {
        return IniFile.loadFromFileWith(null, filename);
    }

    /// <summary>
    /// Loads config from file.
    /// </summary>
    /// <param name="context">Operating context.</param>
    /// <param name="filename">Name of the file to load config from.</param>
    /// <returns>Loaded config from file.</returns>

    public static IniFile loadFromFileWith(OperationContext context, String filename) throws ConnectorException  {
        if (StringUtils3.isBlank(filename))
            throw new DataFormatException("Filename must be set.");

        InputStream stream = null;

        if (context == null) {
            try {
                stream = new BufferedInputStream(new FileInputStream(filename));
            } catch (FileNotFoundException ex) {
                throw new DataFormatException(
                    "Cannot open file: " + StringUtils3.stackTraceOf(ex));
            }
        } else
            stream = ProtectedFiles.openInput(context, filename, ProtectedFiles.LEVEL_PLAIN);

        // The stream is closed after reading.
        try {
            return IniFile.readFrom(stream);
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (java.io.IOException ex) {
                // ignore
            }
        }
    }

    /// <summary>
    /// Reads the IniFile from stream.
    /// </summary>
    /// <param name="stream">Stream to read IniFile from.</param>
    /// <returns>Parsed config from stream.</returns>

    public static IniFile readFrom(InputStream stream) throws ConnectorException {
        if (stream == null)
            throw new DataFormatException("InputStream is null.");

        IniFile ini = new IniFile();

        byte[] buffer = StringUtils3.readFully(stream);
        String text = StringUtils3.bytesToString(buffer, "utf-8");
        String[] lines = StringUtils3.split(text, false, "\n");

        String line;
        IniSection section = ini.sections.get(0);

        for (int i = 0; i < lines.length; i++) {
            line = StringUtils.trim(lines[i]);

            // A repeated header creates a second section and the map points to the later one;
            // earlier keys stay in the vector and are still saved.
            if (line.startsWith("[") && line.endsWith("]")) {
                // section name
                String sectionName = line.substring(1, line.length() - 1);

                // create new section
                section = new IniSection(sectionName);
                ini.indexByName.put(sectionName.toLowerCase(), ini.sections.size());
                ini.sections.add(section);
            } else {
                // parse line.
                section.parseLine(line);
            }
        }

        return ini;
    }

    /// <summary>
    /// Ensures that value does not contain whitespace characters on the
    /// beginning or on end and is quoted if it requires.
    /// </summary>
    /// <param name="value">Value to process.</param>
    /// <returns>Correct value form.</returns>

    public static String quoteValue(String value) {
        if (StringUtils3.isBlank(value))
            return "";

        boolean requiresQuoting = false;
        char ch;

        int j = 0;
        StringBuffer sb = new StringBuffer();

        // Leading or trailing whitespace forces quoting so it survives the trim done when reading.
        requiresQuoting = StringUtils.trim(value).length() != value.length();
        if (!requiresQuoting) {
            requiresQuoting = (value.contains(";") || value.contains("#")
                                || value.contains("=") || value.contains(":")
                                || (value.contains("\"")) || (value.contains("'")));
        }

        if (requiresQuoting)
            sb.append('"');

        for (int i = 0; i < value.length(); i++) {
            ch = value.charAt(i);

            switch (ch) {
            case '\0':
                sb.append("\\0");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\f':
                sb.append("\\f");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\"':

                // Quotes are escaped only inside a quoted value; an unquoted value cannot contain
                // one, since a quote itself forces quoting.
                if (requiresQuoting) // non-empty s is surrounded with ""
                    sb.append('\\');

                sb.append(ch);
                break;
            case '\\':
                sb.append("\\\\");
                break;
            default:
                // remaining control and special characters are replaced by \xXXXX
                if (ch < ' ' || (ch >= 0x80 && ch < 0xA0) || (ch >= 0x2000 && ch < 0x2100))
                {
                    // Pads to at least four hex digits, then keeps the last four; for ch = 0x85
                    // the result is "\x0085".
                    String buffer = "000" +
                        StringUtils3.toHexString(ch, 4, false);
                    sb.append("\\x" + buffer.substring(buffer.length() - 4));
                } else
                    sb.append(ch);

                break;
            }
        }

        if (requiresQuoting)
            sb.append('"');

        return sb.toString();
    }

    /// <summary>
    /// Removes extra escape sequences in value.
    /// </summary>
    /// <param name="value">Value to process.</param>
    /// <returns>Corrected value form.</returns>

    public static String unquoteValue(String value) {
        char ch;
        char chHex1;
        char chHex2;
        char chHex3;
        char chHex4;

        StringBuffer sb = new StringBuffer();

        if (value == null)
            return sb.toString();

        // Either quote style is stripped, but only when both ends match.
        if ((value.startsWith("\"") && value.endsWith("\"")) ||
                (value.startsWith("'") && value.endsWith("'"))) {
                value = value.substring(1, value.length() - 1);
        }

        for (int i = 0; i < value.length(); i++) {
            ch = value.charAt(i);

            // A trailing lone backslash is kept as a literal character.
            if ((ch == '\\') && (i < value.length() - 1)) {
                ch = value.charAt(i + 1);
            } else {
                sb.append(ch);
                continue;
            }

            switch (ch) {
            case '\\':
            case '"':
            case '\'':
            case ':':
            case '#':
            case ';':
            case '=':
                i++;
                sb.append(ch);
                break;
            case '0':
                i++;
                sb.append('\0');
                break;
            case 'b':
                i++;
                sb.append('\b');
                break;
            case 't':
                i++;
                sb.append('\t');
                break;
            case 'n':
                i++;
                sb.append('\n');
                break;
            case 'f':
                i++;
                sb.append('\f');
                break;
            case 'r':
                i++;
                sb.append('\r');
                break;
            case 'x':
                // Needs the backslash, x and four digits within the string; otherwise it falls
                // through to the default case.
                if (i < value.length() - 5) {
                    chHex1 = value.charAt(i + 2);
                    chHex2 = value.charAt(i + 3);
                    chHex3 = value.charAt(i + 4);
                    chHex4 = value.charAt(i + 5);

                    if (IniFile.isHexDigit(chHex1) &&
                            IniFile.isHexDigit(chHex2) &&
                            IniFile.isHexDigit(chHex3) &&
                            IniFile.isHexDigit(chHex4)) {
                        i += 5;
                        ch = (char) ((IniFile.hexDigitValue(chHex1) << 12) +
                            (IniFile.hexDigitValue(chHex2) << 8) +
                            (IniFile.hexDigitValue(chHex3) << 4) + IniFile.hexDigitValue(chHex4));
                        sb.append(ch);
                        break;
                    }
                }

            // Only the backslash is added here; the following character is appended on the next
            // pass as a normal character.
            default:
                // unknown escape: keep the backslash, the next character follows as is
                sb.append('\\');
                break;
            }
        }

        return sb.toString();
    }

    private static boolean isHexDigit(char character) {
        return ((character >= '0') && (character <= '9')) ||
            ((character >= 'A') && (character <= 'F')) ||
            ((character >= 'a') && (character <= 'f'));
    }

    private static int hexDigitValue(char character) {
        // For 'a'..'f' subtracting 32 gives the uppercase offset, and then subtracting 7 closes
        // the gap between '9' and 'A'; for 'c': 99-48=51, -32=19, -7=12.
        int value = character - '0';

        if ((character >= 'a') && (character <= 'f'))
            value -= 32;

        if (value > 9)
            value -= 7;

        return value;
    }
}
