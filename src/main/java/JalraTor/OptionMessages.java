/*
 * Message templates for option errors; {0} marks where the offending option is inserted.
 */
package JalraTor;

class OptionMessages
{
    static String longOptionMissingMessage =
        "The long option is missing.";

    static String eitherOptionMissingMessage =
        "Either the long or short option is missing.";

    static String unrecognizedOptionMessage =
        "Unrecognized option: {0}.";

    static String missingArgumentMessage =
        "Missing argument for option: {0}.";
}
