/*
 * Immutable holder of a type, start and end; the Date objects are kept as given, not copied, so
 * changing one afterwards changes the interval.
 */
package so.aref;

import java.util.Date;

/**
 * An interval between two dates. A null end leaves the interval open.
 */
public class DateInterval {

    public enum Type {
        DATETIME
    }

    private final Type type;
    private final Date start;
    private final Date end;

    public DateInterval(Type type, Date start, Date end) {
        this.type = type;
        this.start = start;
        this.end = end;
    }

    public Type getType() {
        return type;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
