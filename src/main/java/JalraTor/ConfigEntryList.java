package JalraTor;

/**
 * Typed access to ObjectList items. The cast fails if the item is not a ConfigEntry2.
 */
class ConfigEntryList extends ObjectList {
  public ConfigEntry2 getEntry(int index) {
    return (ConfigEntry2)this.items.get(index);
  }
}
