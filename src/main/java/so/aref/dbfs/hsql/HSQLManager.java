/*
 * Creates and shuts down embedded HSQLDB databases over JDBC. The user and password setters fill a
 * Properties object, created on first use, that every later connection passes to DriverManager;
 * without it, connections use the URL alone. To create a database, it opens a connection with
 * ";create=true" appended and closes it. To shut one down, it connects and issues the SHUTDOWN
 * statement. SQL failures in either case are logged and not rethrown.
 */
package so.aref.dbfs.hsql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.dbfs.FSDatabase;
import so.util.StringUtil;

/**
 * A manager class for the HSQL embedded database.
 *
 */
public class HSQLManager extends FSDatabase {
    private static final Logger LOGGER =
            Logger.getLogger(HSQLManager.class.getName());

    public HSQLManager() {
        this("org.hsqldb.jdbcDriver");
    }

    public HSQLManager(String driverClass) {
        super(driverClass);
    }

    @Override
    public void setUserName(String _userName) {
        // Whichever of setUserName and setPassword runs first creates the Properties object that
        // the other then reuses, so they may be called in either order.
        if (prop == null) {
            prop = new Properties();
        }
        prop.setProperty("user", _userName);
    }

    @Override
    public void setPassword(String _password) {
        if (prop == null) {
            prop = new Properties();
        }
        prop.setProperty("password", _password);
    }

    @Override
    public boolean acceptURL(String url) {
        return acceptURLStatic(url);
    }

    /**
     * Empty URLs are rejected; otherwise only the "jdbc:hsqldb:" prefix decides, so
     * "jdbc:hsqldb:file:data/db" passes.
     */
    public static boolean acceptURLStatic(String url) {
        if (!StringUtil.isEmptyString(url)) {
            return url.startsWith("jdbc:hsqldb:");
        }
        return false;
    }

    @Override
    public void createDatabase(String databaseURL) {
        if (StringUtil.isEmptyString(databaseURL)) {
            return;
        }

        // The URL is used as given, without the backslash conversion that shutdown applies.
        String createURL = databaseURL + ";create=true";
        Connection con = null;
        try {
            try {
                if (prop != null) {
                    con = DriverManager.getConnection(createURL, prop);
                } else {
                    con = DriverManager.getConnection(createURL);
                }
            } catch (SQLException ex) {
                LOGGER.throwing(HSQLManager.class.getName(),
                        "createDatabase",
                        ex);
            }
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    Logger.getLogger(HSQLManager.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Does nothing; an HSQLDB database is shut down only through shutdown(String) with its URL.
     */
    public void shutdown() {
    }

    @Override
    public void shutdown(String databaseURL) {
        Connection conn = null;
        Statement stmt = null;
        try {
            // databaseURL must not be null. normalizeURL would throw a NullPointerException, which
            // is not caught here. The user and password, if set, are those of createDatabase.
            if (prop != null) {
                conn = DriverManager.getConnection(normalizeURL(databaseURL), prop);
            } else {
                conn = DriverManager.getConnection(normalizeURL(databaseURL));
            }
            stmt = conn.createStatement();
            // SHUTDOWN is sent over a new connection to the named database; a failure to connect
            // or to execute is logged, and the method still returns normally.
            stmt.execute("SHUTDOWN");
        } catch (SQLException ex) {
            LOGGER.throwing(HSQLManager.class.getName(), "shutdown", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    LOGGER.throwing(HSQLManager.class.getName(),
                            "shutdown",
                            ex);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    LOGGER.throwing(HSQLManager.class.getName(),
                            "shutdown",
                            ex);
                }
            }
        }
    }

    /**
     * Turns backslashes into forward slashes, so "jdbc:hsqldb:file:C:\data\db" becomes
     * "jdbc:hsqldb:file:C:/data/db".
     */
    private String normalizeURL(String url) {
        return url.replace('\\', '/');
    }
}
