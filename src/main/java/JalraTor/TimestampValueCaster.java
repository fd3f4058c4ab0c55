package JalraTor;

import java.sql.Timestamp;
import java.time.LocalDateTime;

class TimestampValueCaster implements Invocable {
    @Override // JalraTor.Invocable
    public Object invoke(Object target, WriteOptions args) throws Exception {
        if (target == null) {
            return null;
        }
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
        if (!StringUtils3.isNullOrEmpty(args.userName)) {
            pattern = args.userName;
        }
        if (target instanceof Timestamp) {
            DateTimeValue date = new DateTimeValue((Timestamp) target);
            return date.format(pattern, args.debug);
        }
        if (target instanceof DateTimeValue) {
            return ((DateTimeValue) target).format(pattern, args.debug);
        }
        if (target instanceof LocalDateTime) {
            return target.toString();
        }
        throw new ConnectorException("TimeStampValueCast", "The column type() is not the same as the object type(" + target.getClass().getName() + ")");
    }
}
