/*
 * Adds no members to StringSink; it only gives that contract another type name.
 */
package JalraTor;

public interface ExtendedMarker extends StringSink 
{
    
}
