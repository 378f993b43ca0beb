package so.aref.dbfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import so.aref.DateInterval;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSSnapshotsTableViewSpi;
import so.aref.db.spi.FSTableSpi;

class FSTableManagerDBTest {

    private static final Timestamp T1 = Timestamp.valueOf("2026-01-02 03:04:05");
    private static final byte[] HASH = {1, 2, 3};

    @Test
    void createRegistersTheTableWithItsKeyAndReturnsItAgainOnlyForAnEqualDefinition() throws SQLException {
        FSTableManagerDB manager = Store.manager("create");
        FSTableDB table = (FSTableDB) manager.create("ORDERS", Store.orders(false));

        assertEquals(1, table.getTableID());
        assertEquals("ORDERS", Store.query("create", "SELECT dbTableName FROM SOTables WHERE tid=1"));
        Store.execute("create", "INSERT INTO ORDERS (ID, NAME, QTY) VALUES (1, 'a', 1)");
        assertThrows(SQLException.class,
            () -> Store.execute("create", "INSERT INTO ORDERS (ID, NAME, QTY) VALUES (1, 'b', 2)"));
        assertSame(table, manager.create("ORDERS", Store.orders(false)));
        assertNull(manager.create("ORDERS", new Store.Def(false, "ID", "OTHER")));
        assertEquals(2, ((FSTableDB) manager.create("ITEMS", Store.orders(false))).getTableID());
    }

    @Test
    void writeTableInfoChoosesTheViewRewritesTheRegistryAndRemakesAChangedTable() throws SQLException {
        FSTableManagerDB manager = Store.manager("info");
        FSTableSpi plain = manager.create("ORDERS", Store.orders(false));
        FSTableSpi historized = manager.create("HIST", Store.orders(true));
        plain.writeTableInfo(false, Store.orders(false), T1, HASH);
        historized.writeTableInfo(true, Store.orders(true), T1, HASH);

        assertInstanceOf(FSDataTableViewDB.class, plain.getTableView());
        assertInstanceOf(FSSnapshotsTableViewDB.class, historized.getTableView());
        assertEquals(T1, Store.query("info", "SELECT createTime FROM SOTables WHERE dbTableName='ORDERS'"));
        assertArrayEquals(HASH, (byte[]) Store.query("info", "SELECT hash FROM SOTables WHERE tid=1"));
        assertEquals(true, Store.query("info", "SELECT historize FROM SOTables WHERE tid=2"));

        Store.execute("info", "INSERT INTO ORDERS (ID, NAME, QTY) VALUES (1, 'a', 1)");
        plain.writeTableInfo(false, Store.orders(false), T1, HASH);
        assertEquals(1, ((FSDataTableViewSpi) plain.getTableView()).getRowCount());
        plain.writeTableInfo(false, new Store.Def(false, "ID", "NAME", "QTY", "DUE"), T1, HASH);
        assertEquals(0, ((FSDataTableViewSpi) plain.getTableView()).getRowCount());
        Store.execute("info", "INSERT INTO ORDERS (ID, DUE) VALUES (1, NOW())");
    }

    @Test
    void aSecondManagerLoadsTablesFromTheRegistry() throws SQLException {
        FSTableManagerDB manager = Store.manager("reopen");
        FSTableSpi table = manager.create("ORDERS", Store.orders(false));
        table.writeTableInfo(false, Store.orders(false), T1, HASH);
        Store.execute("reopen", "INSERT INTO ORDERS (ID, NAME, QTY) VALUES (1, 'a', 1)");

        FSTableManagerDB second = Store.manager("reopen");
        FSTableSpi loaded = second.get("ORDERS");
        assertEquals(Store.orders(false), loaded.getTableDef());
        assertArrayEquals(HASH, loaded.getHash());
        assertEquals(List.of("1:a:1"), Store.rows((FSDataTableViewSpi) loaded.getTableView(), 0));
        assertNull(second.get("UNKNOWN"));

        FSTableDB bare = new FSTableDB(second);
        bare.initFromDB("ORDERS");
        assertEquals(1, bare.getTableID());
        assertEquals("ORDERS", bare.getDBTableName());
        assertEquals(T1, bare.getTimestamp());
        assertEquals(Store.orders(false), bare.getTableDef());
    }

    @Test
    void removeDropsTheTableItsRegistryRowAndItsSnapshots() throws SQLException {
        FSTableManagerDB manager = Store.manager("remove");
        FSTableSpi table = manager.create("HIST", Store.orders(true));
        table.writeTableInfo(true, Store.orders(true), T1, HASH);
        FSSnapshotsTableViewSpi view = (FSSnapshotsTableViewSpi) table.getTableView();
        view.startTransaction();
        view.insertSnapshot(new DateInterval(DateInterval.Type.DATETIME, T1, null), T1);
        assertTrue(view.commitTransaction());

        manager.remove(table);
        assertNull(manager.get("HIST"));
        assertEquals(0L, Store.query("remove", "SELECT count(*) FROM SOTables"));
        assertEquals(0L, Store.query("remove", "SELECT count(*) FROM SnapshotsTable"));
        assertEquals(0L, Store.query("remove",
            "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='HIST'"));
    }
}
