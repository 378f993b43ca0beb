/*
 * Gives the two Snapshot accessors final fields set once in the constructor, so a subclass adds
 * only its own data; the interval is kept as given.
 */
package so.aref.db;

import so.aref.DateInterval;

/**
 * Holds a snapshot's id and date interval.
 */
public abstract class AbstractSnapshot implements Snapshot {
    private final int id;
    private final DateInterval interval;

    protected AbstractSnapshot(int id, DateInterval interval) {
        this.id = id;
        this.interval = interval;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public DateInterval getInterval() {
        return interval;
    }
}
