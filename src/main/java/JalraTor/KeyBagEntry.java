package JalraTor;

class KeyBagEntry {
  /**
   * Plain holder; the names start empty and the two references start null.
   */
  String tableName = "";
  String catalogName = "";
  ShroudedKeyBag typeRef = null;
  KeyBag schemaRef = null;
}
