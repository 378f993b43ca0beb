/*
 * Checks the data view of a plain ORDERS table, each test on its own database named through
 * Store.manager. view creates the table and writes its info with a fixed timestamp before taking
 * the view. fill commits four rows in one transaction. The tests cover staged edits, the binding
 * of dates, index searches and the stored timestamp.
 */
package so.aref.dbfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import so.aref.AbstractTableDef;
import so.aref.db.FSIndex;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSTableSpi;

class FSDataTableViewDBTest {

    private static final Store.Def DEF = Store.orders(false);

    private static FSDataTableViewSpi view(String db) {
        FSTableSpi table = Store.manager(db).create("ORDERS", DEF);
        table.writeTableInfo(false, DEF, Timestamp.valueOf("2026-01-02 03:04:05"), null);
        return (FSDataTableViewSpi) table.getTableView();
    }

    /**
     * Quantities 5, 3, 3 and 9 give a tie at 3, which the findGE and findLE checks rely on.
     */
    private static void fill(FSDataTableViewSpi view) {
        assertTrue(view.startTransaction());
        view.insertRow(Store.row(DEF, 1, "pear", 5));
        view.insertRow(Store.row(DEF, 2, "apple", 3));
        view.insertRow(Store.row(DEF, 3, "fig", 3));
        view.insertRow(Store.row(DEF, 4, "kiwi", 9));
        assertTrue(view.commitTransaction());
    }

    @Test
    void editsInATransactionReachTheTableOnCommitOnly() throws SQLException {
        FSDataTableViewSpi view = view("edit");
        assertTrue(view.startTransaction());
        assertTrue(view.insertRow(Store.row(DEF, 1, "pear", 5)));
        assertTrue(view.insertRow(Store.row(DEF, 2, "apple", 3)));
        assertTrue(view.insertRow(Store.row(DEF, 3, "fig", 7)));
        assertTrue(view.updateRow(Store.row(DEF, 2, "plum", 4), 0));
        // Only the key column is set, and row 3 is still gone after the commit.
        assertTrue(view.deleteRow(Store.row(DEF, 3, null, null), 0));
        // A row of another definition is refused with false, and the commit below still succeeds.
        assertFalse(view.insertRow(Store.row(new Store.Def(false, "ID", "X"), 9, "no")));
        // Still 0, because edits are staged until the commit.
        assertEquals(0, view.getRowCount());
        assertTrue(view.commitTransaction());
        assertEquals(List.of("1:pear:5", "2:plum:4"), Store.rows(view, 0));

        assertTrue(view.startTransaction());
        assertTrue(view.insertRow(Store.row(DEF, 5, "lime", 1)));
        // Rollback discards the lime row, so the committed list is unchanged.
        view.rollbackTransaction();
        assertEquals(List.of("1:pear:5", "2:plum:4"), Store.rows(view, 0));

        assertTrue(view.startTransaction());
        assertTrue(view.insertRow(Store.row(DEF, 6, "date", 2)));
        assertTrue(view.commitTransaction());
        assertEquals(List.of("1:pear:5", "2:plum:4", "6:date:2"), Store.rows(view, 0));

        // With no open transaction, commit returns false and the following rollback is allowed.
        assertFalse(view.commitTransaction());
        view.rollbackTransaction();
        assertTrue(view.startTransaction());
        // Dropping the staging table named by getTmpTableName makes the commit fail, and the
        // committed rows stay as they were.
        Store.execute("edit", "DROP TABLE " + ((FSTableViewDB) view).getTmpTableName());
        assertFalse(view.commitTransaction());
        assertEquals(List.of("1:pear:5", "2:plum:4", "6:date:2"), Store.rows(view, 0));

        assertTrue(view.startTransaction());
        assertTrue(view.deleteAll());
        assertTrue(view.commitTransaction());
        assertEquals(0, view.getRowCount());
        // In LIKE the underscore matches any one character, so this counts tables named ORDERS
        // plus at least one more character; none remain once the commit is done.
        assertEquals(0L, Store.query("edit", "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME LIKE 'ORDERS_%'"));
    }

    @Test
    void updateRowBindsEachDateAsItsOwnColumnsType() {
        AbstractTableDef def = new AbstractTableDef(new String[] {"ID", "CLOCK", "DUE"}, new int[] {2, 10, 11}, 1, false) {
        };
        FSTableSpi table = Store.manager("dates").create("SHIFTS", def);
        table.writeTableInfo(false, def, new Date(), null);
        FSDataTableViewSpi view = (FSDataTableViewSpi) table.getTableView();
        Date march = new Date(Timestamp.valueOf("2026-03-04 05:06:07").getTime());
        Date april = new Date(Timestamp.valueOf("2026-04-05 06:07:08").getTime());
        assertTrue(view.startTransaction());
        assertTrue(view.insertRow(Store.row(def, 1, march, march)));
        // The update must bind each new value as its own column's type for the expected string to
        // match.
        assertTrue(view.updateRow(Store.row(def, 1, april, april), 0));
        assertTrue(view.commitTransaction());
        assertEquals(List.of("1:06:07:08:2026-04-05"), Store.rows(view, 0));
    }

    @Test
    void anIndexWalksAndFindsRowsInSortedOrder() {
        FSDataTableViewSpi view = view("read");
        fill(view);
        assertEquals(4, view.getRowCount());
        // Column 1 is NAME, giving apple, fig, kiwi, pear.
        assertEquals(List.of("2:apple:3", "3:fig:3", "4:kiwi:9", "1:pear:5"), Store.rows(view, 1));

        // Sorted quantities are 3 (ID 2), 3 (ID 3), 5 and 9 at positions 0 to 3: indexOf(5) is 2,
        // 4 is absent, findGE(3) picks the first 3 at 0, findGE(4) the 5 at 2, findLE(3) the last
        // 3 at 1, findLE(4) also 1, and position 4 is past the end.
        FSIndex byQty = view.sortBy(2);
        assertEquals(2, byQty.indexOf(5));
        assertEquals(-1, byQty.indexOf(4));
        assertEquals(0, byQty.findGE(3));
        assertEquals(2, byQty.findGE(4));
        assertEquals(1, byQty.findLE(3));
        assertEquals(1, byQty.findLE(4));
        assertEquals(-1, byQty.getRowId(4));

        // Column -1 keeps the table's order, here ID 1 to 4, and can be walked, but indexOf on it
        // throws IllegalStateException.
        FSIndex unsorted = view.sortBy(-1);
        assertEquals(4, unsorted.getRowCount());
        assertEquals(List.of("1:pear:5", "2:apple:3", "3:fig:3", "4:kiwi:9"), Store.rows(view, -1));
        assertThrows(IllegalStateException.class, () -> unsorted.indexOf(5));
    }

    @Test
    void updateTimestampWritesWhatGetTimestampReads() {
        FSDataTableViewSpi view = view("stamp");
        // The timestamp that view passed to writeTableInfo is what getTimestamp returns.
        assertEquals(Timestamp.valueOf("2026-01-02 03:04:05").getTime(), view.getTimestamp().getTime());
        Date later = new Date(Timestamp.valueOf("2026-05-06 07:08:09").getTime());
        view.updateTimestamp(later);
        assertEquals(later, view.getTimestamp());
    }
}
