/*
 * Checks FSTableManagerDB against the SOTables registry it keeps in each test's own database. The
 * tests cover how create numbers and returns tables, alone and under concurrent calls, how
 * writeTableInfo picks the view and remakes a changed table, how a fresh manager reloads tables
 * from the registry, and how remove clears a table, its registry row and its snapshots. The
 * assertions read the registry and the catalog directly through Store.query and Store.execute.
 */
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import so.aref.DateInterval;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSSnapshotsTableViewSpi;
import so.aref.db.spi.FSTableSpi;

class FSTableManagerDBTest {

    private static final Timestamp T1 = Timestamp.valueOf("2026-01-02 03:04:05");
    /**
     * Any bytes serve; the tests only check that the registry gives them back unchanged.
     */
    private static final byte[] HASH = {1, 2, 3};

    @Test
    void createRegistersTheTableWithItsKeyAndReturnsItAgainOnlyForAnEqualDefinition() throws SQLException {
        FSTableManagerDB manager = Store.manager("create");
        FSTableDB table = (FSTableDB) manager.create("ORDERS", Store.orders(false));

        // The first table registered gets tid 1, and its registry row stores the table name.
        assertEquals(1, table.getTableID());
        assertEquals("ORDERS", Store.query("create", "SELECT dbTableName FROM SOTables WHERE tid=1"));
        // A second row with the same ID fails, which shows the key column is unique in the created
        // table.
        Store.execute("create", "INSERT INTO ORDERS (ID, NAME, QTY) VALUES (1, 'a', 1)");
        assertThrows(SQLException.class,
            () -> Store.execute("create", "INSERT INTO ORDERS (ID, NAME, QTY) VALUES (1, 'b', 2)"));
        // An equal definition under the same name returns the very same object; a different one
        // returns null.
        assertSame(table, manager.create("ORDERS", Store.orders(false)));
        assertNull(manager.create("ORDERS", new Store.Def(false, "ID", "OTHER")));
        assertEquals(2, ((FSTableDB) manager.create("ITEMS", Store.orders(false))).getTableID());
        // create returns null for ORDER, a name it cannot make a table under.
        assertNull(manager.create("ORDER", Store.orders(false)));
    }

    @Test
    void concurrentCreatesKeepOneTablePerNameAndDistinctIds() throws Exception {
        // Five threads match the barrier's five parties; with fewer, the waiting tasks would hold
        // every thread and the barrier would never trip.
        ExecutorService pool = Executors.newFixedThreadPool(5);
        try {
            for (int round = 0; round < 10; round++) {
                FSTableManagerDB manager = Store.manager("threads" + round);
                // BASE takes tid 1 in each round's fresh database, so the other creates must use
                // 2, 3 and 4.
                FSTableSpi base = manager.create("BASE", Store.orders(false));
                base.writeTableInfo(false, Store.orders(false), T1, HASH);
                FSDataTableViewSpi view = (FSDataTableViewSpi) base.getTableView();
                CyclicBarrier start = new CyclicBarrier(5);
                List<Future<FSTableSpi>> creates = new ArrayList<Future<FSTableSpi>>();
                // SAME appears twice so two creates of one name race each other.
                for (String name : List.of("A", "B", "SAME", "SAME")) {
                    creates.add(pool.submit(() -> {
                        start.await();
                        return manager.create(name, Store.orders(false));
                    }));
                }
                // A commit on BASE runs at the same moment, to show that creates neither block nor
                // break another table's transaction.
                Future<Boolean> commit = pool.submit(() -> {
                    start.await();
                    return view.startTransaction() && view.commitTransaction();
                });
                assertTrue(commit.get(10, TimeUnit.SECONDS));
                Set<Integer> ids = new HashSet<Integer>();
                for (Future<FSTableSpi> create : creates) {
                    ids.add(((FSTableDB) create.get(10, TimeUnit.SECONDS)).getTableID());
                }
                // Three names give three distinct ids, and both SAME creates return the same
                // instance.
                assertEquals(Set.of(2, 3, 4), ids);
                assertSame(creates.get(2).get(), creates.get(3).get());
            }
        } finally {
            // shutdownNow also interrupts tasks still waiting at the barrier after a failed
            // assertion.
            pool.shutdownNow();
        }
    }

    @Test
    void writeTableInfoChoosesTheViewRewritesTheRegistryAndRemakesAChangedTable() throws SQLException {
        FSTableManagerDB manager = Store.manager("info");
        FSTableSpi plain = manager.create("ORDERS", Store.orders(false));
        FSTableSpi historized = manager.create("HIST", Store.orders(true));
        plain.writeTableInfo(false, Store.orders(false), T1, HASH);
        historized.writeTableInfo(true, Store.orders(true), T1, HASH);

        // The historized flag passed to writeTableInfo decides the view class.
        assertInstanceOf(FSDataTableViewDB.class, plain.getTableView());
        assertInstanceOf(FSSnapshotsTableViewDB.class, historized.getTableView());
        assertEquals(T1, Store.query("info", "SELECT createTime FROM SOTables WHERE dbTableName='ORDERS'"));
        assertArrayEquals(HASH, (byte[]) Store.query("info", "SELECT hash FROM SOTables WHERE tid=1"));
        // HIST was created second, so its registry row has tid 2.
        assertEquals(true, Store.query("info", "SELECT historize FROM SOTables WHERE tid=2"));

        Store.execute("info", "INSERT INTO ORDERS (ID, NAME, QTY) VALUES (1, 'a', 1)");
        // Rewriting with an equal definition keeps the row inserted directly above.
        plain.writeTableInfo(false, Store.orders(false), T1, HASH);
        assertEquals(1, ((FSDataTableViewSpi) plain.getTableView()).getRowCount());
        // Adding DUE changes the definition, so the table is made anew and the row is gone.
        plain.writeTableInfo(false, new Store.Def(false, "ID", "NAME", "QTY", "DUE"), T1, HASH);
        assertEquals(0, ((FSDataTableViewSpi) plain.getTableView()).getRowCount());
        Store.execute("info", "INSERT INTO ORDERS (ID, DUE) VALUES (1, NOW())");
        // A definition with a column named ORDER cannot be made, and getTableView then returns
        // null.
        plain.writeTableInfo(false, new Store.Def(false, "ID", "ORDER"), T1, HASH);
        assertNull(plain.getTableView());
    }

    @Test
    void aSecondManagerLoadsTablesFromTheRegistry() throws SQLException {
        FSTableManagerDB manager = Store.manager("reopen");
        FSTableSpi table = manager.create("ORDERS", Store.orders(false));
        table.writeTableInfo(false, Store.orders(false), T1, HASH);
        Store.execute("reopen", "INSERT INTO ORDERS (ID, NAME, QTY) VALUES (1, 'a', 1)");

        // A second manager on the same database finds ORDERS through the registry, with an equal
        // definition, the same hash and the row inserted by SQL.
        FSTableManagerDB second = Store.manager("reopen");
        FSTableSpi loaded = second.get("ORDERS");
        assertEquals(Store.orders(false), loaded.getTableDef());
        assertArrayEquals(HASH, loaded.getHash());
        assertEquals(List.of("1:a:1"), Store.rows((FSDataTableViewSpi) loaded.getTableView(), 0));
        assertNull(second.get("UNKNOWN"));

        // initFromDB fills a bare FSTableDB from the registry row of that name: tid, name, create
        // time and definition.
        FSTableDB bare = new FSTableDB(second);
        bare.initFromDB("ORDERS");
        assertEquals(1, bare.getTableID());
        assertEquals("ORDERS", bare.getDBTableName());
        assertEquals(T1, bare.getTimestamp());
        assertEquals(Store.orders(false), bare.getTableDef());

        FSTableManagerDB third = Store.manager("reopen");
        assertNull(third.get("UNKNOWN"));
        Store.execute("reopen", "ALTER TABLE SOTables RENAME TO AWAY");
        // With the registry renamed away, create throws IllegalStateException rather than
        // returning null.
        assertThrows(IllegalStateException.class, () -> third.create("ORDERS", Store.orders(false)));
        Store.execute("reopen", "ALTER TABLE AWAY RENAME TO SOTables");
        // After the rename back, the view loaded earlier still reads its row.
        assertEquals(List.of("1:a:1"), Store.rows((FSDataTableViewSpi) loaded.getTableView(), 0));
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

        // A table whose name mixes cases is removed as well, and get finds nothing for it
        // afterwards.
        FSTableSpi mixed = manager.create("Orders", Store.orders(false));
        manager.remove(mixed);
        assertNull(manager.get("Orders"));
        manager.remove(table);
        assertNull(manager.get("HIST"));
        // Removing HIST leaves no registry rows, no snapshot rows and no HIST table in the
        // catalog.
        assertEquals(0L, Store.query("remove", "SELECT count(*) FROM SOTables"));
        assertEquals(0L, Store.query("remove", "SELECT count(*) FROM SnapshotsTable"));
        assertEquals(0L, Store.query("remove",
            "SELECT count(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME='HIST'"));
    }
}
