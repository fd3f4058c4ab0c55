/*
 * Names the three server kinds: MySQL, TDS and PgSQL.
 */
package JalraTor;

public enum ServerKind {
    MySQL, TDS, PgSQL;
}
