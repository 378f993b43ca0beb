/*
 * Checks the snapshots view of a historized HIST table and the data views of its snapshots, each
 * test on its own database. view writes the table info and commits two snapshots in one
 * transaction. describe renders a snapshot as id, start, end and timestamp, reading the timestamp
 * through SnapshotDB, so the assertions compare whole snapshots as strings.
 */
package so.aref.dbfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import so.aref.DateInterval;
import so.aref.db.Snapshot;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSSnapshotsTableViewSpi;
import so.aref.db.spi.FSTableSpi;

class FSSnapshotsTableViewDBTest {

    private static final Store.Def DEF = Store.orders(true);
    private static final Timestamp JAN = Timestamp.valueOf("2026-01-01 00:00:00");
    private static final Timestamp FEB = Timestamp.valueOf("2026-02-01 00:00:00");
    private static final Timestamp MAR = Timestamp.valueOf("2026-03-01 00:00:00");

    private static FSSnapshotsTableViewSpi view(String db) {
        FSTableSpi table = Store.manager(db).create("HIST", DEF);
        table.writeTableInfo(true, DEF, JAN, null);
        FSSnapshotsTableViewSpi view = (FSSnapshotsTableViewSpi) table.getTableView();
        assertTrue(view.startTransaction());
        // The first snapshot runs from JAN to FEB with stamp FEB; the second has an open end and
        // stamp MAR; they get ids 1 and 2 in that order.
        view.insertSnapshot(new DateInterval(DateInterval.Type.DATETIME, JAN, FEB), FEB);
        view.insertSnapshot(new DateInterval(DateInterval.Type.DATETIME, FEB, null), MAR);
        assertTrue(view.commitTransaction());
        return view;
    }

    private static String describe(Snapshot snapshot) {
        return snapshot.getId() + ":" + snapshot.getInterval().getStart() + "-" + snapshot.getInterval().getEnd()
            + "@" + ((SnapshotDB) snapshot).getTimestamp();
    }

    @Test
    void snapshotsAreInsertedUpdatedAndDeletedInTransactions() throws SQLException {
        FSSnapshotsTableViewSpi view = view("snapshots");
        assertEquals(List.of("1:" + JAN + "-" + FEB + "@" + FEB, "2:" + FEB + "-null@" + MAR),
            view.getSnapshots().stream().map(FSSnapshotsTableViewDBTest::describe).toList());
        assertEquals("1:" + JAN + "-" + FEB + "@" + FEB, describe(view.getSnapshot(1)));

        assertTrue(view.startTransaction());
        assertTrue(view.updateSnapshot(2, new DateInterval(DateInterval.Type.DATETIME, FEB, MAR), MAR));
        assertTrue(view.deleteSnapshot(1));
        // Rollback undoes both the update and the delete: two snapshots remain, and snapshot 2
        // keeps its open end.
        view.rollbackTransaction();
        assertEquals(2, view.getSnapshots().size());
        assertEquals(null, view.getSnapshot(2).getInterval().getEnd());

        assertTrue(view.startTransaction());
        assertTrue(view.updateSnapshot(2, new DateInterval(DateInterval.Type.DATETIME, FEB, MAR), MAR));
        assertTrue(view.deleteSnapshot(1));
        // The deletion is staged, so getSnapshots still counts two until the commit.
        assertEquals(2, view.getSnapshots().size());
        assertTrue(view.commitTransaction());
        // After the commit, getSnapshot returns null for snapshot 1, and snapshot 2 now ends at
        // MAR.
        assertNull(view.getSnapshot(1));
        assertEquals(List.of("2:" + FEB + "-" + MAR + "@" + MAR),
            view.getSnapshots().stream().map(FSSnapshotsTableViewDBTest::describe).toList());

        assertTrue(view.startTransaction());
        // Dropping the staging table makes the commit fail, and the one committed snapshot stays.
        Store.execute("snapshots", "DROP TABLE " + ((FSTableViewDB) view).getTmpTableName());
        assertFalse(view.commitTransaction());
        assertEquals(1, view.getSnapshots().size());
    }

    @Test
    void eachSnapshotTableKeepsItsOwnRows() {
        FSSnapshotsTableViewSpi view = view("slices");
        // Each snapshot's data view is filled in its own transaction: the first holds pear at 5
        // and apple at 3, the second pear at 6.
        FSDataTableViewSpi first = view.getSnapshotTable(1);
        assertTrue(first.startTransaction());
        first.insertRow(Store.row(DEF, 1, "pear", 5));
        first.insertRow(Store.row(DEF, 2, "apple", 3));
        assertTrue(first.commitTransaction());
        FSDataTableViewSpi second = view.getSnapshotTable(2);
        assertTrue(second.startTransaction());
        second.insertRow(Store.row(DEF, 1, "pear", 6));
        assertTrue(second.commitTransaction());

        assertTrue(first.startTransaction());
        // This transaction on the first snapshot raises apple to 4 and adds fig at 1, leaving the
        // second snapshot untouched.
        assertTrue(first.updateRow(Store.row(DEF, 2, "apple", 4), 0));
        assertTrue(first.insertRow(Store.row(DEF, 3, "fig", 1)));
        assertTrue(first.commitTransaction());

        assertEquals(3, first.getRowCount());
        assertEquals(List.of("2:apple:4", "3:fig:1", "1:pear:5"), Store.rows(first, 1));
        // The first snapshot's quantities sort as 1, 4, 5, so 1 is at position 0; the second holds
        // only 6, so indexOf(1) is -1 there.
        assertEquals(0, first.sortBy(2).indexOf(1));
        assertEquals(1, second.getRowCount());
        assertEquals(List.of("1:pear:6"), Store.rows(second, 1));
        assertEquals(-1, second.sortBy(2).indexOf(1));
    }
}
