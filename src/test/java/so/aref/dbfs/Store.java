/*
 * Shared helpers for the dbfs tests. They build a three-column table definition, get a table
 * manager for a named in-memory HSQLDB database, and fill TableRow objects by position. They also
 * read a view back as strings in the order of a sorted index, and run single SQL statements
 * against the same database. Every helper that takes a database name goes through url, so the same
 * name always reaches the same in-memory database.
 */
package so.aref.dbfs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import so.aref.AbstractTableDef;
import so.aref.TableRow;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.dbfs.hsql.HSQLManager;

/**
 * Test helpers: a definition, an in-memory HSQLDB store and row shortcuts.
 */
class Store {

    /** Columns ID INTEGER (the key), NAME VARCHAR, QTY INTEGER. */
    static class Def extends AbstractTableDef {
        Def(boolean historized, String... names) {
            // The 1 is the key count; TableDefDBTest reads it back through getKeysCount and gets
            // 1.
            super(names, new int[] {2, 14, 2, 12}, 1, historized);
        }
    }

    static Def orders(boolean historized) {
        return new Def(historized, "ID", "NAME", "QTY");
    }

    static String url(String name) {
        // An HSQLDB mem: database lives in the JVM under its name, so the manager and the plain
        // JDBC helpers below share data. hsqldb.tx=mvcc selects HSQLDB's MVCC transaction mode.
        return "jdbc:hsqldb:mem:" + name + ";hsqldb.tx=mvcc";
    }

    static FSTableManagerDB manager(String name) {
        return new HSQLManager().createTableManager(url(name));
    }

    static TableRow row(AbstractTableDef def, Object... values) {
        TableRow row = new TableRow(def);
        for (int i = 0; i < values.length; i++) {
            // Values fill columns from index 0 in order. Passing fewer values than columns leaves
            // the later columns as TableRow creates them.
            row.set(i, values[i]);
        }
        return row;
    }

    /** "id:name:qty" for each row, in the order of the given column. */
    static List<String> rows(FSDataTableViewSpi view, int column) {
        // The index from sortBy fixes the row order, and the loader built on that index turns each
        // position's row id into column values.
        FSIndex index = view.sortBy(column);
        FSLoader loader = view.loader(index);
        List<String> result = new ArrayList<String>();
        for (int pos = 0; pos < index.getRowCount(); pos++) {
            TableRow row = new TableRow(view.getTableDef());
            // Rows for which loadRow returns false are skipped, so the list can be shorter than
            // index.getRowCount().
            if (loader.loadRow(index.getRowId(pos), row)) {
                // For example, a row ID 1, NAME "a", QTY 5 becomes "1:a:5".
                result.add(row.get(0) + ":" + row.get(1) + ":" + row.get(2));
            }
        }
        return result;
    }

    static Object query(String name, String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url(name));
                Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql)) {
            // Only the first column of the first row is returned. An empty result gives null, so
            // the caller cannot tell an empty result from a SQL NULL.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    static void execute(String name, String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url(name));
                Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        }
    }
}
