package JalraTor;

/**
 * Plain field holder with package access.
 */
class OcspSingleResponse
{
    OcspCertId owner;
    int position;
    String name;
    int length;
    String alias;
    String comment;
    ExtensionsWriter defaultValue;
}
