package JalraTor;

/**
 * The kind of text a SensitiveDataMasker masks a key's value in, or CUSTOM_DELIMITER for the text
 * between a start and an end delimiter.
 */
enum MaskType
{
   JSON,
   XML,
   HTTP_HEADER,
   KEY_VALUE,
   PARAMETER,
   CUSTOM_DELIMITER
}
