/*
 * Owns the JDBC connections, the per-name read/write locks and a cache of tables for one database
 * URL. create, get and remove first run init, which creates the cache and makes sure the SOTables
 * registry table exists. create and get look in the cache and then in the registry, rebuilding a
 * table from its row; create otherwise makes and registers a new table. Each database access opens
 * a fresh DriverManager connection, and getConnection and closeConnection lock and unlock a name
 * around it, so they are called in pairs with the same arguments.
 */
package so.aref.dbfs;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import so.aref.AbstractTableDef;
import so.aref.TableDef;
import so.aref.db.spi.FSTableManagerSpi;
import so.aref.db.spi.FSTableSpi;

public class FSTableManagerDB implements FSTableManagerSpi
{
    private static final Logger LOGGER = Logger.getLogger(FSTableManagerDB.class.getName());

    /**
     * Registry table name; also the lock name createDBTable holds while it assigns ids.
     */
    public static final String SOTABLES_NAME = "SOTables";
    /**
     * Holds snapshot rows keyed by tid; deleteTable clears a historized table's rows from it.
     */
    public static final String SNAPSHOT_TABLE_NAME = "SnapshotsTable";
    private final String url;
    private final FSDatabase fsDatabase;
    /**
     * Cache keyed by the name given to create or get; null until init runs and accessed under this
     * object's monitor.
     */
    private Map<String, FSTableDB> tables;
    private String soTableSelectQuery;
    /**
     * Per-name reader/writer locks taken by getConnection and by createDBTable for the registry.
     */
    private final Mutex mutex = new Mutex();

    public FSTableManagerDB(final FSDatabase fsDB, final String url)
    {
        this.url = url;
        this.fsDatabase = fsDB;
    }

    public FSDatabase getFsDatabase()
    {
        return this.fsDatabase;
    }

    /**
     * Synchronized so that concurrent first calls create the map and check the registry only once.
     */
    private void init()
    {
        synchronized(this)
        {
            if (this.tables == null)
            {
                this.tables = new HashMap<String,FSTableDB>();
                checkSOTableExist();
            }
        }
    }

    private String getSOTableSelectQuery()
    {
        if (this.soTableSelectQuery == null)
            this.soTableSelectQuery = "SELECT * FROM " + SOTABLES_NAME + " where soTableName = ?";
        return this.soTableSelectQuery;
    }

    /**
     * Rebuilds a table from a registry row. writeTableInfo receives the same definition object,
     * which is equal to itself by the equals contract, so the physical table keeps its rows; the
     * registry row is still rewritten and the view follows the stored historize flag.
     */
    private FSTableDB createFSTableDB(final ResultSet rs) throws SQLException
    {
        int tid = rs.getInt("tid");
        TableDef tableDef = AbstractTableDef.getInstance(rs.getBytes("tDef"));
        Timestamp timestamp = rs.getTimestamp("createTime");
        boolean historized = rs.getBoolean("historize");
        byte[] hash = rs.getBytes("hash");
        String dbTableName = rs.getString("dbTableName");
        FSTableDB tableDB = new FSTableDB(this, tid, tableDef, dbTableName);
        tableDB.writeTableInfo(historized, tableDef, timestamp, hash);
        return tableDB;
    }

    /**
     * Returns null when no registry row matches. A failed query throws IllegalStateException, so
     * create does not take an existing table for a new one.
     */
    private FSTableDB loadTableFromDB(final String tableName)
    {
        FSTableDB tableDB = null;

        final boolean readOnly = true;
        // Autocommit read without a table lock; createFSTableDB opens its own writer connection
        // while this one is still open.
        final Connection conn = getConnection(true, readOnly, null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = conn.prepareStatement(getSOTableSelectQuery());
            ps.setString(1, tableName);
            rs = ps.executeQuery();
            if (rs.next())
                tableDB = createFSTableDB(rs);
        }
        catch (final SQLException e)
        {
            LOGGER.throwing(FSTableManagerDB.class.getName(), "loadTableFromDB", e);
            throw new IllegalStateException("Cannot read " + SOTABLES_NAME, e);
        }
        finally
        {
            closeSQL("loadTableFromDB", rs, ps);
            closeConnection(conn, readOnly, null);
        }
        return tableDB;
    }

    /**
     * Looks in the cache first and then in the registry; a table found in the registry is cached
     * under tableName.
     */
    private boolean existTable(final String tableName)
    {
        synchronized(this)
        {
            boolean rval = this.tables.containsKey(tableName);
            if (!rval)
            {
                FSTableDB tableDB = loadTableFromDB(tableName);
                if (tableDB != null)
                {
                    this.tables.put(tableName, tableDB);
                    rval = true;
                }
            }
            return rval;
        }
    }

    /**
     * An existing table is returned only when its definition equals tableDef; any other definition
     * yields null without replacing it. A new table drops any same-named database table before
     * registering, and yields null when it cannot be made or registered.
     */
    @Override
    public synchronized FSTableSpi create(final String tableName, final TableDef tableDef)
    {
        init();
        if (existTable(tableName))
        {
            FSTableDB fsTable = this.tables.get(tableName);
            if (fsTable == null || fsTable.getTableDef() == null || !fsTable.getTableDef().equals(tableDef))
                return null;
            else
                return fsTable;
        }
        // A new table gets the current time, historize false and no hash, and has no view until
        // writeTableInfo runs.
        FSTableDB tableDB = new FSTableDB(this);
        tableDB.setTableDef(new Date(), tableDef);
        tableDB.createDBTable(tableName);
        // -1 means createDBTable rolled back; nothing is cached then.
        if (tableDB.getTableID() == -1)
            return null;
        this.tables.put(tableName, tableDB);
        return tableDB;
    }

    /**
     * Creates the registry on first use if the database lacks it; failures are only logged.
     */
    private void checkSOTableExist()
    {
        final boolean readOnly = false;
        final Connection conn = getConnection(true, readOnly, null);
        Statement statement = null;
        ResultSet rs=null;
        try
        {
            String metaName = getSotablesName(conn.getMetaData());
            rs = conn.getMetaData().getTables(null, null, metaName, null);
            boolean exist = rs.next();
            rs.close();
            rs = null;
            if (!exist)
            {
                statement = conn.createStatement();
                statement.executeUpdate(getSOTableCreateStatement());
            }
        }
        catch(SQLException ex)
        {
            LOGGER.throwing(FSTableManagerDB.class.getName(), "checkSOTableExist", ex);
        }
        finally
        {
            closeSQL("checkSOTableExist", rs, statement);
            closeConnection(conn, readOnly, null);
        }
    }

    private String getSOTableCreateStatement()
    {
        StringBuilder createSQL = new StringBuilder("CREATE TABLE ");
        createSQL.append(SOTABLES_NAME);
        // tid is the primary key; names hold at most 50 characters, the serialized definition at
        // most 4096 bytes and the hash at most 32 bytes.
        createSQL.append(" (tid integer generated by default as identity (START WITH 1, INCREMENT BY 1), soTableName VARCHAR(50), dbTableName VARCHAR(50), tDef VARBINARY(4096), createTime TIMESTAMP, historize BOOLEAN, hash VARBINARY(32), PRIMARY KEY (tid))");
        return createSQL.toString();
    }

    @Override
    public synchronized FSTableSpi get(final String tableName)
    {
        init();
        // Stays null when the name is neither cached nor registered.
        FSTableDB result = null;
        if (existTable(tableName))
            result = this.tables.get(tableName);
        return result;
    }


    /**
     * The cache is keyed by the name given to create or get, which can differ from
     * getDBTableName, so the table itself is looked up. A table that is not cached is not deleted.
     */
    public synchronized void remove(final FSTableSpi table)
    {
        init();
        // Removes the first cache entry equal to table; FSTableDB does not override equals, so
        // only the same instance matches.
        final FSTableDB tableDB = this.tables.values().remove(table) ? (FSTableDB)table : null;
        if (tableDB != null)
        {
            tableDB.deleteTable();
        }
    }

    /**
     * Each call opens a new connection; nothing is pooled.
     */
    private Connection createConnection() throws SQLException
    {
        return DriverManager.getConnection(this.url);
    }

    private Connection getConnection(final boolean autoCommit, final boolean readOnly)
    {
        // Every connection uses read-committed isolation; a failure is logged and yields null.
        try
        {
            final Connection conn = createConnection();
            conn.setAutoCommit(autoCommit);
            conn.setReadOnly(readOnly);
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            return conn;
        }
        catch(final SQLException ex)
        {
            LOGGER.throwing(FSTableManagerDB.class.getName(), "getConnection", ex);
        }
        return null;
    }

    public Connection getConnection(final boolean autoCommit, final boolean readOnly, final String tableName)
    {
        // The lock is taken before connecting and stays held even when no connection can be
        // opened, so closeConnection must still be called; a null or empty name takes no lock.
        if (tableName != null && tableName.length() > 0)
        {
            if (readOnly)
                this.mutex.enterReader(tableName);
            else
                this.mutex.enterWriter(tableName);
        }
        return getConnection(autoCommit, readOnly);
    }

    public void closeConnection(final Connection conn, final boolean readOnly, final String tableName)
    {
        // Releases the same kind of lock getConnection took, before the connection is closed.
        if (tableName != null && tableName.length() > 0)
        {
            if (readOnly)
                this.mutex.leaveReader(tableName);
            else
                this.mutex.leaveWriter(tableName);
        }
        if (conn != null)
        {
            try
            {
                conn.close();
            }
            catch(final SQLException ex)
            {
                LOGGER.throwing(FSTableManagerDB.class.getName(), "closeConnection", ex);
            }
        }
    }

    /**
     * Follows the metadata's identifier case: SOTables becomes SOTABLES where upper case is
     * stored, sotables where lower case is stored, and stays as given otherwise. Locale.US keeps
     * the mapping independent of the default locale.
     */
    public static String getMetaTableName(final String metaTableName, final DatabaseMetaData dbMetaData) throws SQLException
    {
        String result = metaTableName;
        if (dbMetaData.storesUpperCaseIdentifiers())
        {
            result = metaTableName.toUpperCase(Locale.US);
        }
        else if (dbMetaData.storesLowerCaseIdentifiers())
        {
            result = metaTableName.toLowerCase(Locale.US);
        }
        return result;
    }

    public static String getSotablesName(final DatabaseMetaData dbMetaData) throws SQLException
    {
        return getMetaTableName(SOTABLES_NAME, dbMetaData);
    }

    public static String getSnapshotTableName(final DatabaseMetaData dbMetaData) throws SQLException
    {
        return getMetaTableName(SNAPSHOT_TABLE_NAME, dbMetaData);
    }

    public Mutex getMutex()
    {
        return mutex;
    }

    /**
     * Closes whichever of the result set and statement are non-null, in that order, logging each
     * failure under mname.
     */
    private void closeSQL(final String mname, final ResultSet rs, final Statement ps)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch(final SQLException ex)
            {
                LOGGER.throwing(FSTableManagerDB.class.getName(), mname, ex);
            }
        }
        if (ps != null)
        {
            try
            {
                ps.close();
            }
            catch(final SQLException ex)
            {
                LOGGER.throwing(FSTableManagerDB.class.getName(), mname, ex);
            }
        }
    }
}
