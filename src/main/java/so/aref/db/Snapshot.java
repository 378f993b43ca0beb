/*
 * The id selects the snapshot in FSSnapshotsTableViewSpi, including its rows.
 */
package so.aref.db;

import so.aref.DateInterval;

/**
 * One dated snapshot of a historized table.
 */
public interface Snapshot {

    int getId();

    DateInterval getInterval();
}
