package JalraTor;

/**
 * Typed access to ObjectList items. The cast fails if the item is not a ConfigEntry.
 */
class ConfigEntryList extends ObjectList {
  public ConfigEntry getEntry(int index) {
    return (ConfigEntry)this.items.get(index);
  }
}
