package JalraTor;

/**
 * Plain field holder with package access.
 */
class ColumnSpec4
{
    OcspCertId owner;
    int position;
    String name;
    int length;
    String alias;
    String comment;
    ExtensionsWriter defaultValue;
}
