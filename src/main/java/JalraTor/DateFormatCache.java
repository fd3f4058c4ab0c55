/*
 * Keeps a prepend-only linked list of DateFormat objects that readers walk without locking, plus a
 * fixed list of date patterns and the four locale styles. addFormat pushes a new immutable Node
 * under the instance lock. findFormat reads the head once and follows next links, so each search
 * sees one consistent list even during a concurrent add.
 */
package JalraTor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

class DateFormatCache
{
    /**
     * The newest node comes first, and null means the list is empty.
     */
    private AtomicReference<Node> head;
    private String[] patterns;
    
    public DateFormatCache() {
        super();
        this.head = new AtomicReference<Node>();
    }
    
    public Node getHead() {
        return this.head.get();
    }
    
    /**
     * Only SimpleDateFormat entries can match, by exact pattern text, and null is returned when
     * none does. The pattern must be non-null once the list has an entry.
     */
    public DateFormat findFormat(final String anObject) {
        Node head = this.head.get();
        while (head != null) {
            final DateFormat format = head.format;
            if (format instanceof SimpleDateFormat && anObject.equals(((SimpleDateFormat)format).toPattern())) {
                return format;
            }
            head = head.next;
        }
        return null;
    }
    
    /**
     * The int constants are DateFormat's style values, giving MEDIUM, SHORT, LONG and then FULL in
     * that order.
     */
    public ArrayList<DateFormat> defaultFormats(final Locale locale) {
        final ArrayList<DateFormat> list = new ArrayList<DateFormat>(4);
        list.add(DateFormat.getDateInstance(2, locale));
        list.add(DateFormat.getDateInstance(3, locale));
        list.add(DateFormat.getDateInstance(1, locale));
        list.add(DateFormat.getDateInstance(0, locale));
        return list;
    }
    
    /**
     * Created once under the lock, and every caller receives the same array, so a change to it is
     * seen by all callers.
     */
    public String[] getPatterns() {
        if (this.patterns != null) {
            return this.patterns;
        }
        synchronized (this) {
            if (this.patterns != null) {
                return this.patterns;
            }
            this.patterns = new String[] { "yyyy-MM-dd", "yyyyMMdd", "MM/dd/yy", "MM/dd/yyyy", "MMM dd, yyyy", "MMM dd yyyy", "yyyy-MM-dd z", "yyyy/MM/dd", "yyyy/MM/dd z", "MM-dd-yy", "MM-dd-yyyy", "d-MMM-yy", "EEE, dd MMM yyyy", "EEE, dd MMM yy", "EEE, d MMM yyyy", "EEE, d MMM yy", "EEE dd MMM yyyy", "EEE, dd MMM yy", "EEE, dd MMM yyyy", "dd MMM yy", "dd MMM yyyy", "EEE MMM d", "dd.MM.yyyy" };
            return this.patterns;
        }
    }
    
    public void addFormat(final DateFormat obj) {
        synchronized (this) {
            if (this.head.get() == null) {
                // lazySet orders the store after the Node is built, so a reader may briefly miss
                // the newest node.
                this.head.lazySet(new Node(obj, null));
            }
            else {
                this.head.lazySet(new Node(obj, this.head.get()));
            }
        }
    }
    
    public class Node
    {
        public final DateFormat format;
        public final Node next;
        
        public Node(final DateFormat format, final Node next) {
            super();
            this.format = format;
            this.next = next;
        }
    }
}
