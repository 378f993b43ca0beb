/*
 * Tests DerbyManager against Derby in-memory URLs. acceptURL must take only jdbc:derby: URLs and
 * refuse null or empty input. createDatabase must make a database that a plain JDBC connect can
 * open. Shutting down that one database closes its open connections, while the engine-wide
 * shutdown makes any later connect fail.
 */
package so.aref.dbfs.derby;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class DerbyManagerTest {

    @Test
    void acceptsOnlyDerbyURLs() {
        DerbyManager manager = new DerbyManager();
        assertTrue(manager.acceptURL("jdbc:derby:memory:a"));
        assertFalse(manager.acceptURL("jdbc:hsqldb:mem:a"));
        assertFalse(manager.acceptURL(null));
        assertFalse(manager.acceptURL(""));
    }

    @Test
    void createsADatabaseAndShutsItDownThenTheEngine() throws SQLException {
        String url = "jdbc:derby:memory:dbfs";
        DerbyManager manager = new DerbyManager();
        // Connecting without a create option fails while the in-memory database does not exist, so
        // the later success shows that createDatabase made it.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        manager.createDatabase(url);
        Connection conn = DriverManager.getConnection(url);
        manager.shutdown(url);
        assertTrue(conn.isClosed());

        // After shutting down only that database, a new connection still works, so the in-memory
        // database survives a single-database shutdown.
        Connection again = DriverManager.getConnection(url);
        manager.shutdown();
        assertTrue(again.isClosed());
        // After the engine-wide shutdown, connecting to the same URL fails again.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
    }
}
