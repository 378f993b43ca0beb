/*
 * Snapshots are addressed by int id: insertSnapshot returns the Snapshot whose getId then selects
 * it in getSnapshot, updateSnapshot, deleteSnapshot and getSnapshotTable.
 */
package so.aref.db.spi;

import java.util.Date;
import java.util.List;

import so.aref.DateInterval;
import so.aref.db.Snapshot;

/**
 * The snapshots of a historized table, each with its own rows.
 */
public interface FSSnapshotsTableViewSpi extends FSTableViewSpi {

    List<Snapshot> getSnapshots();

    Snapshot getSnapshot(int sid);

    FSDataTableViewSpi getSnapshotTable(int sid);

    Snapshot insertSnapshot(DateInterval interval, Date timestamp);

    boolean updateSnapshot(int sid, DateInterval interval, Date timestamp);

    boolean deleteSnapshot(int sid);
}
