/*
 * Runs the library end to end against one JDBC URL, taken from the first argument or an in-memory
 * default. A JNDI lookup of "fsdb:/" plus the URL yields an FSDatabase, which creates the database
 * and an FSTableManagerDB. The manager makes a plain table whose data view is filled and printed
 * in two orders. It then makes a historized table whose snapshots view holds two dated snapshots,
 * each filled through its own data view. fill and rows take any FSDataTableViewSpi, so a
 * snapshot's rows are written and read like a plain table's, and both tables are removed before
 * shutdown.
 */
import java.sql.Timestamp;

import javax.naming.InitialContext;

import so.aref.AbstractTableDef;
import so.aref.DateInterval;
import so.aref.TableRow;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;
import so.aref.db.Snapshot;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSSnapshotsTableViewSpi;
import so.aref.db.spi.FSTableSpi;
import so.aref.dbfs.FSDatabase;
import so.aref.dbfs.FSTableManagerDB;

/**
 * Uses the built library as a caller would: finds the manager for a JDBC URL through JNDI, stores
 * a plain and a historized table, reads them back in sorted order and removes them again.
 * Run: java -cp "target/dbfs-1.0-SNAPSHOT.jar:target/lib/*" example/Example.java [jdbc-url]
 */
public class Example {

    private static final Timestamp JAN = Timestamp.valueOf("2026-01-01 00:00:00");
    private static final Timestamp FEB = Timestamp.valueOf("2026-02-01 00:00:00");

    /** Columns ID INTEGER (the key), NAME VARCHAR and PRICE INTEGER. */
    static class Def extends AbstractTableDef {
        Def(boolean historized) {
            // Key count 1 makes ID alone the key; the type codes follow TableDef.getColumnType.
            super(new String[] {"ID", "NAME", "PRICE"}, new int[] {2, 14, 2}, 1, historized);
        }
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "jdbc:hsqldb:mem:example;hsqldb.tx=mvcc";
        // The cast holds only when the fsdb scheme resolves to an FSDatabase; anything else ends
        // the run with a ClassCastException.
        FSDatabase database = (FSDatabase) new InitialContext().lookup("fsdb:/" + url);
        System.out.println("lookup fsdb:/" + url + " -> " + database.getClass().getName());
        database.createDatabase(url);
        FSTableManagerDB manager = database.createTableManager(url);
        System.out.println("createDatabase and createTableManager -> " + manager.getClass().getSimpleName());

        Def plain = new Def(false);
        FSTableSpi products = manager.create("PRODUCTS", plain);
        // writeTableInfo comes before getTableView because the view is null when that call could
        // not make the table; the non-historized flag is what makes the cast to a data view hold.
        products.writeTableInfo(false, plain, JAN, null);
        FSDataTableViewSpi view = (FSDataTableViewSpi) products.getTableView();
        System.out.println("create PRODUCTS, writeTableInfo -> " + view.getClass().getSimpleName());
        System.out.println("insert [1 pear 5] [2 apple 3] [3 fig 7], commit -> "
            + fill(view, plain, new Object[][] {{1, "pear", 5}, {2, "apple", 3}, {3, "fig", 7}}));
        // Column 1 is NAME, so the rows print as apple, fig, pear; column 2 orders them by PRICE
        // instead.
        System.out.println("PRODUCTS sorted by NAME -> " + rows(view, 1));
        System.out.println("PRODUCTS sorted by PRICE -> " + rows(view, 2));

        Def historized = new Def(true);
        FSTableSpi prices = manager.create("PRICES", historized);
        prices.writeTableInfo(true, historized, JAN, null);
        FSSnapshotsTableViewSpi snapshots = (FSSnapshotsTableViewSpi) prices.getTableView();
        System.out.println("create PRICES (historized), writeTableInfo -> " + snapshots.getClass().getSimpleName());
        // Snapshots are inserted inside a transaction, and the ids they return are the handles
        // getSnapshotTable needs below.
        snapshots.startTransaction();
        // The january snapshot runs from JAN to FEB; the february one has a null end, which leaves
        // it open.
        Snapshot january = snapshots.insertSnapshot(new DateInterval(DateInterval.Type.DATETIME, JAN, FEB), JAN);
        Snapshot february = snapshots.insertSnapshot(new DateInterval(DateInterval.Type.DATETIME, FEB, null), FEB);
        System.out.println("insert snapshots " + january.getId() + " and " + february.getId() + ", commit -> "
            + snapshots.commitTransaction());
        // Each snapshot table is filled in its own transaction, so the two snapshots hold separate
        // rows under one definition.
        System.out.println("snapshot " + january.getId() + ": insert [1 pear 4] [2 apple 2], commit -> "
            + fill(snapshots.getSnapshotTable(january.getId()), historized, new Object[][] {{1, "pear", 4}, {2, "apple", 2}}));
        System.out.println("snapshot " + february.getId() + ": insert [1 pear 6], commit -> "
            + fill(snapshots.getSnapshotTable(february.getId()), historized, new Object[][] {{1, "pear", 6}}));
        for (Snapshot snapshot : snapshots.getSnapshots()) {
            System.out.println("snapshot " + snapshot.getId() + " " + snapshot.getInterval().getStart() + " to "
                + snapshot.getInterval().getEnd() + " sorted by NAME -> " + rows(snapshots.getSnapshotTable(snapshot.getId()), 1));
        }

        // After remove, get returns null for both names, as the next line prints.
        manager.remove(products);
        manager.remove(prices);
        System.out.println("remove PRODUCTS and PRICES, get -> " + manager.get("PRODUCTS") + ", " + manager.get("PRICES"));
        database.shutdown(url);
        System.out.println("shutdown " + url);
    }

    /**
     * Returns true only if the transaction started, every insert succeeded and the commit
     * succeeded. commitTransaction stands first in the final && so it runs even after a failed
     * insert; with result first, a false result would skip the commit and leave the transaction
     * open.
     */
    private static boolean fill(FSDataTableViewSpi view, Def def, Object[][] rows) {
        boolean result = view.startTransaction();
        for (Object[] values : rows) {
            TableRow row = new TableRow(def);
            // Values go by position, so an array longer than the definition's column count makes
            // set throw.
            for (int i = 0; i < values.length; i++) {
                row.set(i, values[i]);
            }
            result &= view.insertRow(row);
        }
        return view.commitTransaction() && result;
    }

    private static String rows(FSDataTableViewSpi view, int column) {
        // The loader is made for this index, and rows are read by walking positions 0 to
        // getRowCount()-1 and loading the row id found at each position.
        FSIndex index = view.sortBy(column);
        FSLoader loader = view.loader(index);
        StringBuilder sb = new StringBuilder();
        for (int pos = 0; pos < index.getRowCount(); pos++) {
            // A fresh row for each position, since loadRow fills the given row in place; only
            // columns 0 to 2 are printed, which fits the three-column Def.
            TableRow row = new TableRow(view.getTableDef());
            loader.loadRow(index.getRowId(pos), row);
            sb.append('[').append(row.get(0)).append(' ').append(row.get(1)).append(' ').append(row.get(2)).append("] ");
        }
        // trim drops the trailing space; an empty table gives an empty string.
        return sb.toString().trim();
    }
}
