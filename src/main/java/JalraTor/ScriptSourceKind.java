/*
 * Three kinds of script source: data, columns or script info.
 */
package JalraTor;

enum ScriptSourceKind {
  FROM_DATA,

  FROM_COLUMNS,

  FROM_SCRIPTINFO;
}
