package JalraTor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ImportResolverTest {

  /** A library that holds entries under full names and nested libraries under paths. */
  static class Library implements ResourceLocator {
    final Map<String, ExtensionEntry> entries = new HashMap<>();
    final Map<String, ResourceLocator> nested = new HashMap<>();

    public ResourceLocator open(String path) {
      return nested.get(path);
    }

    public ExtensionEntry openAt(String name, int index) {
      return entries.get(name);
    }
  }

  static class Registry implements ExtensionRegistry {
    final Map<String, ExtensionEntry> entries = new HashMap<>();

    public void addImport(String libraryNamespace, String functionNamespace, String alias) {
    }

    public ExtensionEntry find(String name, int kind) {
      return entries.get(name);
    }
  }

  @Test
  void aliasedNamesResolveInTheImportedNamespaceBeforeTheParent() throws Exception {
    Library strings = new Library();
    ExtensionEntry trim = new ExtensionEntry(String.class);
    strings.entries.put("text.trim", trim);
    Registry parent = new Registry();
    ExtensionEntry builtIn = new ExtensionEntry(Math.class);
    parent.entries.put("s.trim", builtIn);
    parent.entries.put("abs", builtIn);

    Library manager = new Library();
    manager.nested.put("strings", strings);
    ImportResolver resolver = new ImportResolver(parent, manager);
    resolver.addImport("strings", "text", "s");

    assertSame(trim, resolver.find("s.trim", 1));
    assertSame(builtIn, resolver.find("abs", 1));
    assertNull(resolver.find("s.pad", 1));
    ConnectorException missing = assertThrows(ConnectorException.class, () -> resolver.addImport("none", "x", "y"));
    assertEquals("Could not find the library 'none'.", missing.getMessage());
  }

  @Test
  void extensionMethodsAreFoundByNameAndParameterTypes() throws Exception {
    ExtensionEntry entry = new ExtensionEntry(String.class);
    assertEquals(int.class, entry.findMethod("indexOf", new String[] {"String", "int"}).getParameterTypes()[1]);
    assertEquals(0, entry.findMethod("trim", null).getParameterCount());
    assertNull(entry.findMethod("indexOf", new String[] {"java.lang.Object"}));
  }
}
