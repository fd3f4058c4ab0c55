/*
 * Turns numeric error codes into fixed English messages and wraps them in plain Exception objects.
 * getErrorMessage is the single lookup that both factory methods use. Named constants give the
 * codes, but only codes with a switch case produce text. Every other code yields an empty message.
 */
package JalraTor;

class SqlErrorFactory {
   static final int CONNECTION_OPEN_ERROR = 100;
   static final int COMMAND_TIMEOUT_ERROR = 101;
   static final int CONNECTION_ALREADY_OPEN = 200;
   static final int CONNECTION_CLOSED = 201;
   /**
    * The CODE_ constants, like CONNECTION_OPEN_ERROR and OFFLINE_ERROR's neighbours 400 and 500,
    * have no case in getErrorMessage and map to "".
    */
   static final int CODE_202 = 202;
   static final int CODE_203 = 203;
   static final int CODE_210 = 210;
   static final int CODE_220 = 220;
   static final int NO_CONNECTION_SPECIFIED = 240;
   static final int READER_CLOSED = 300;
   static final int VALUE_ACCESS_BEFORE_READ = 301;
   static final int READ_PAST_LAST_RECORD = 302;
   static final int CODE_311 = 311;
   static final int CODE_312 = 312;
   static final int CODE_313 = 313;
   static final int CODE_314 = 314;
   static final int CODE_400 = 400;
   static final int UNRESOLVED_FUNCTION = 401;
   static final int JOIN_NOT_SUPPORTED = 402;
   static final int ORDER_BY_REQUIRED = 403;
   static final int RENAME_NOT_SUPPORTED = 404;
   static final int PRIMARY_KEY_REQUIRED = 405;
   static final int AUTO_INCREMENT_NOT_PRIMARY_KEY = 406;
   static final int ONE_AUTO_INCREMENT_ONLY = 407;
   static final int AUTO_INCREMENT_NOT_INTEGER = 408;
   static final int ONE_PRIMARY_KEY_WITH_AUTO_INCREMENT = 409;
   static final int OFFLINE_ERROR = 450;
   static final int CODE_500 = 500;

   /**
    * The exception's message is just the looked-up text, which is empty for unmapped codes such as
    * 100.
    */
   static Exception createException(int code) {
      return new Exception(getErrorMessage(code));
   }

   /**
    * Joins message and detail with a bare colon: code 450 with detail "x" gives "The specified
    * command cannot be executed when offline.:x", and an unmapped code gives ":x".
    */
   static Exception createExceptionWithMessage(int code, String detail) {
      return new Exception(getErrorMessage(code) + ":" + detail);
   }

   /**
    * Only 101, 200, 201, 240, 300–302 and 401–409 and 450 have messages; any other value,
    * including negatives, falls to the empty default.
    */
   static String getErrorMessage(int code) {
      String message;
      switch(code) {
      case 101:
         message = "The command could not be executed within the specified timeout.";
         break;
      case 200:
         message = "The connection is already open.";
         break;
      case 201:
         message = "Cannot execute a command on a closed connection.";
         break;
      case 240:
         message = "You must specify a connection object before executing the command.";
         break;
      case 300:
         message = "Cannot read a closed data reader.";
         break;
      case 301:
         message = "Cannot access values on result set without calling Read() at least once.";
         break;
      case 302:
         message = "Cannot read past the last record in the result set.";
         break;
      case 401:
         message = "Unable to resolve the function name.";
         break;
      case 402:
         message = "Cannot execute the command. SQL join is not supported.";
         break;
      case 403:
         message = "SQL Server requires OrderBy clause to be set when Limit is used.";
         break;
      case 404:
         message = "The cache database selected does not support for renaming a table.";
         break;
      case 405:
         message = "The primary key must be specified to make changes.";
         break;
      case 406:
         message = "The auto-increment field must be a primary key.";
         break;
      case 407:
         message = "The table can only have one auto-increment field.";
         break;
      case 408:
         message = "The auto-increment field must be an integer.";
         break;
      case 409:
         message = "The table can only have one primary key when there is a auto-increment field.";
         break;
      case 450:
         message = "The specified command cannot be executed when offline.";
         break;
      default:
         message = "";
      }

      return message;
   }

   /**
    * Returns the same exception instance with no wrapping or change.
    */
   static Exception passThrough(Exception exception) {
      return exception;
   }
}
