/*
 * Lists seven database kinds as enum constants, one of them Generic.
 */
package JalraTor;

enum DatabaseType {
    MySQL,
    SQLServer,
    Derby,
    Oracle,
    PostgreSQL,
    AmazonRedshift,
    Generic
}
