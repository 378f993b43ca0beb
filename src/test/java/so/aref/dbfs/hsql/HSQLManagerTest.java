/*
 * Tests HSQLManager against real HSQLDB databases. createDatabase must create a file database in a
 * temporary folder, and shutdown(url) must close that database under an open connection. acceptURL
 * must accept only jdbc:hsqldb: URLs. The user name, password and extra properties set before
 * createDatabase must become the new database's credentials and settings.
 */
package so.aref.dbfs.hsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HSQLManagerTest {

    @Test
    void createDatabaseMakesAFileDatabaseThatShutdownCloses(@TempDir Path dir) throws SQLException {
        String url = "jdbc:hsqldb:file:" + dir.resolve("db");
        HSQLManager manager = new HSQLManager();
        // With ;ifexists=true, HSQLDB refuses to create a missing database, so this failure shows
        // the file database did not yet exist.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";ifexists=true"));
        manager.createDatabase(url);
        // The same ifexists connect now succeeds, which proves createDatabase created the files.
        try (Connection conn = DriverManager.getConnection(url + ";ifexists=true")) {
            conn.createStatement().execute("CREATE TABLE T (A INTEGER)");
            manager.shutdown(url);
            // After shutdown, statements on the still-open connection fail because the database
            // behind it is closed.
            assertThrows(SQLException.class, () -> conn.createStatement().execute("SELECT * FROM T"));
        }
    }

    @Test
    void acceptsOnlyHsqldbURLs() {
        HSQLManager manager = new HSQLManager();
        assertTrue(manager.acceptURL("jdbc:hsqldb:mem:a"));
        assertFalse(manager.acceptURL("jdbc:derby:memory:a"));
        assertFalse(manager.acceptURL(null));
        assertFalse(manager.acceptURL(""));
    }

    @Test
    void userPasswordAndPropertiesReachTheNewDatabase() throws SQLException {
        String url = "jdbc:hsqldb:mem:owned";
        HSQLManager manager = new HSQLManager();
        manager.setUserName("owner");
        manager.setPassword("secret");
        manager.addProperty("sql.syntax_pgs", "true");
        manager.createDatabase(url);
        // Connecting as HSQLDB's default SA user with an empty password is rejected, so the
        // configured owner must have replaced the default account.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "SA", ""));
        try (Connection conn = DriverManager.getConnection(url, "owner", "secret");
                ResultSet rs = conn.createStatement().executeQuery(
                    "SELECT PROPERTY_VALUE FROM INFORMATION_SCHEMA.SYSTEM_PROPERTIES WHERE PROPERTY_NAME='sql.syntax_pgs'")) {
            assertTrue(rs.next());
            assertEquals("true", rs.getString(1));
            manager.shutdown(url);
            // The same check as for the file database: shutdown(url) makes the open connection
            // unusable.
            assertThrows(SQLException.class, () -> conn.createStatement().execute("VALUES 1"));
        }
    }
}
