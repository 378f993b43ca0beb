/*
 * Creates and shuts down embedded Derby databases through DriverManager, using the Derby URL
 * attributes create=true and shutdown=true. The user and password setters fill a shared Properties
 * object that is created on first use and passed to every later connection. While that object is
 * null, connections are opened with the URL alone. Each connection opened here is closed at once,
 * and SQL failures are only logged.
 */
package so.aref.dbfs.derby;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.dbfs.FSDatabase;
import so.util.StringUtil;

public class DerbyManager extends FSDatabase {

    public DerbyManager() {
        super("org.apache.derby.jdbc.EmbeddedDriver");
    }

    public DerbyManager(String driverClass) {
        super(driverClass);
    }

    @Override
    public void setUserName(String _userName) {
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

    public static boolean acceptURLStatic(String url) {
        // Empty URLs are rejected; otherwise only the "jdbc:derby:" prefix decides, so
        // "jdbc:derby:sample" passes and "jdbc:hsqldb:sample" fails.
        if (!StringUtil.isEmptyString(url)) {
            return url.startsWith("jdbc:derby:");
        }
        return false;
    }

    @Override
    public void createDatabase(String databaseURL) {
        if (StringUtil.isEmptyString(databaseURL)) {
            return;
        }

        // For "jdbc:derby:sample" this opens "jdbc:derby:sample;create=true", which makes Derby
        // create the database if it does not exist; the connection serves no other purpose.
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
                Logger.getLogger(DerbyManager.class.getName()).throwing(
                    DerbyManager.class.getName(), "createDatabase", ex);
            }
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    Logger.getLogger(DerbyManager.class.getName()).
                        log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    @Override
    public void shutdown(String database) {
        // With no database given, the URL names no database, which in Derby shuts down the whole
        // embedded engine rather than a single database.
        String shutdownURL = "jdbc:derby:;shutdown=true";

        if (!StringUtil.isEmptyString(database)) {
            // For example, "jdbc:derby:sample" becomes "jdbc:derby:sample;shutdown=true".
            shutdownURL = database + ";shutdown=true";
        }

        Connection con = null;
        try {
            try {
                if (prop != null) {
                    con = DriverManager.getConnection(shutdownURL, prop);
                } else {
                    con = DriverManager.getConnection(shutdownURL);
                }
            } catch (SQLException ex) {
                // 45000 is reported on a successful shutdown
                if (ex.getErrorCode() != 45000) {
                    Logger.getLogger(DerbyManager.class.getName()).
                        throwing(
                            DerbyManager.class.getName(),
                            "shutdown", ex);
                }
            }
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    Logger.getLogger(DerbyManager.class.getName()).
                        log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public void shutdown() {
        shutdown(null);
    }
}
