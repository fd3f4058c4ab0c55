/*
 * Mutable record pairing a local key id and friendly name with optional key bags.
 */
package JalraTor;

class KeyBagEntry {
  String localKeyId = "";
  String friendlyName = "";
  ShroudedKeyBag shroudedKeyBag = null;
  KeyBag keyBag = null;
}
