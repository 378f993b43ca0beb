/*
 * Base for a database back end: it keeps the JDBC driver class name, loads that class when built,
 * collects connection properties, and makes a table manager for a URL once a matching object is
 * found through JNDI. Subclasses supply URL matching, database creation, shutdown and credentials.
 */
package so.aref.dbfs;

import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import so.util.StringUtil;

public abstract class FSDatabase {

    private final static Logger LOGGER = Logger.getLogger(FSDatabase.class.getName());

    private final String driverClass;

    protected Properties prop;

    public FSDatabase(String driverClass) {
        this.driverClass = driverClass;
        try {
            // Loading the class runs its static initializer; a missing class is only logged, so
            // construction still succeeds.
            Class.forName(driverClass);
        } catch (ClassNotFoundException ex) {
            LOGGER.throwing(FSDatabase.class.getName(), "<init>", ex);
        }
    }

    public String getDriverClass() {
        return driverClass;
    }

    public abstract boolean acceptURL(String url);

    public abstract void createDatabase(String name);

    public abstract void shutdown(String url);

    public abstract void setUserName(String userName);

    public abstract void setPassword(String password);

    /**
     * Keys that StringUtil.isEmptyString rejects are skipped; the Properties object is created on
     * the first accepted key, so prop stays null until then. A null value makes
     * Properties.setProperty throw NullPointerException.
     */
    public void addProperty(String key, String value) {
        if (StringUtil.isEmptyString(key)) {
            return;
        }
        if (prop == null) {
            prop = new Properties();
        }
        prop.setProperty(key, value);
    }

    /**
     * Looks up fsdb:/ followed by url, so mem:test becomes fsdb:/mem:test; the found object only
     * decides whether a manager is made, which is always bound to this instance. A lookup
     * returning null or a NamingException yields null, and a bound object that is not an
     * FSDatabase throws ClassCastException.
     */
    public FSTableManagerDB createTableManager(String url) {
        try {
            Context ctx = new InitialContext();
            FSDatabase result = (FSDatabase) ctx.lookup("fsdb:/" + url);
            if (result == null) {
                return null;
            }
            return new FSTableManagerDB(this, url);
        } catch (NamingException ex) {
            LOGGER.throwing(FSDatabase.class.getName(), "createTableManager", ex);
            return null;
        }
    }
}
