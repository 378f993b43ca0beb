/*
 * Keeps one logical table as a physical database table plus one row in the SOTables registry,
 * which holds its id, stored name, serialized definition, creation time, historize flag and hash.
 * The manager builds instances and either registers a new table through createDBTable or restores
 * a known one through writeTableInfo, which also picks the row view. initFromDB refills the fields
 * from the registry row of a given logical name, deleteTable removes the physical table, its
 * snapshot rows and its registry row, and getRowCount counts rows. Every database call goes
 * through the manager's connections, which lock the given name for reading or writing until
 * closeConnection is called with the same arguments.
 */
package so.aref.dbfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Logger;

import so.aref.AbstractTableDef;
import so.aref.TableDef;
import so.aref.db.spi.FSTableSpi;
import so.aref.db.spi.FSTableViewSpi;

public class FSTableDB implements FSTableSpi
{
    /**
     * Method name passed to Logger.throwing for every failure inside createDBTable.
     */
    private static final String S_CREATEDBTABLE = "createDBTable";
    private final FSTableManagerDB dbManager;
    /**
     * Definition used for CREATE TABLE and serialized into the registry tDef column; while it is
     * null, createDBTable(String) does nothing.
     */
    protected TableDef tableDef;
    protected FSTableViewDB tableView;
    /**
     * Creation time written to the registry createTime column; it must be non-null whenever
     * createDBTable writes the registry row.
     */
    protected Date timestamp;
    /**
     * Stored as given in the registry hash column, which holds at most 32 bytes.
     */
    protected byte[] hash;
    /**
     * Selects the snapshot view in writeTableInfo, enables the sid filter in getRowCount and makes
     * deleteTable clear this table's snapshot rows.
     */
    protected boolean historized;
    /**
     * Name as the database stores it, case-folded by getMetaTableName; used for DROP, counting,
     * locking and the registry dbTableName column.
     */
    private String dbTableName;
    /**
     * Registry tid: 0 before registration and -1 after a failed createDBTable; deleteTable skips
     * any value of 0 or below.
     */
    private int tableID;

    /**
     * Used by the manager's create, which then sets the definition and calls createDBTable; every
     * other field keeps its default.
     */
    FSTableDB(final FSTableManagerDB tableManagerDB)
    {
        this.dbManager = tableManagerDB;
    }

    /**
     * Used for a table read from the registry; historized, timestamp, hash and view stay unset
     * until writeTableInfo runs.
     */
    FSTableDB(final FSTableManagerDB dbTableManager, final int tid, final TableDef tableDef, final String dbTableName)
    {
        this.dbManager = dbTableManager;
        this.tableID = tid;
        this.tableDef = tableDef;
        this.dbTableName = dbTableName;
    }

    @Override
    public String getDBTableName()
    {
        return this.dbTableName;
    }

    @Override
    public boolean isHistorized()
    {
        return this.historized;
    }

    @Override
    public TableDef getTableDef()
    {
        return this.tableDef;
    }

    @Override
    public FSTableManagerDB getTableManagerDB()
    {
        return this.dbManager;
    }

    @Override
    public Date getTimestamp()
    {
        return this.timestamp;
    }

    @Override
    public FSTableViewSpi getTableView()
    {
        return this.tableView;
    }

    @Override
    public byte[] getHash()
    {
        return this.hash;
    }

    @Override
    public boolean nativeSearch()
    {
        return true;
    }

    /**
     * Only changes the fields; nothing reaches the database until createDBTable or writeTableInfo
     * runs.
     */
    @Override
    public void setTableDef(final Date timestamp, final TableDef tableDef)
    {
        this.tableDef = tableDef;
        this.timestamp = timestamp;
    }

    public int getTableID()
    {
        return this.tableID;
    }

    void setTableID(final int tableID)
    {
        this.tableID = tableID;
    }

    /**
     * The physical table is dropped and recreated only when the new definition is not equal to the
     * current one. An equal definition keeps the existing rows, and the registry row is still
     * rewritten. The argument must not be null, because equals is called on it. The view is chosen
     * after the table exists: historized tables get the snapshot view. When createDBTable fails
     * (tableID -1) the view is null.
     */
    @Override
    public void writeTableInfo(final boolean historized, final TableDef tableDef, final Date timestamp, final byte[] hash)
    {
        this.hash = hash;
        this.historized = historized;
        this.timestamp = timestamp;
        final boolean modTableDef = tableDef.equals(this.tableDef);
        this.tableDef = tableDef;
        // Passes the stored name, so when a registry row already carries that name it is updated
        // in place rather than a new one inserted.
        createDBTable(this.dbTableName, !modTableDef);
        if (this.tableID == -1)
            this.tableView = null;
        else if (isHistorized())
            this.tableView = new FSSnapshotsTableViewDB(this);
        else
            this.tableView = new FSDataTableViewDB(this);
    }

    /**
     * Locks tableName for reading or writing before connecting; the matching closeConnection must
     * get the same readOnly and tableName to release that lock.
     */
    Connection createConnection(final boolean autoCommit, final boolean readOnly, final String tableName)
    {
        return this.dbManager.getConnection(autoCommit, readOnly, tableName);
    }

    void closeConnection(final Connection conn, final boolean readOnly, final String tableName)
    {
        this.dbManager.closeConnection(conn, readOnly, tableName);
    }

    /**
     * Entry used for new tables: override is always true, so a database table of the same name is
     * dropped and recreated empty.
     */
    public void createDBTable(final String tableName)
    {
        if (this.tableDef == null)
            return;
        createDBTable(tableName, true);
    }

    /**
     * Everything runs in one transaction (autoCommit false) under the writer locks for the registry
     * and for tableName.
     * The steps are: resolve the stored name, drop if overriding, create if absent, then insert or
     * update the registry row. Any SQLException rolls it all back and sets tableID to -1.
     */
    private void createDBTable(final String tableName, final boolean override)
    {
        // Held until the commit, so no other table of this manager reads the same highest tid.
        this.dbManager.getMutex().enterWriter(FSTableManagerDB.SOTABLES_NAME);
        // Non-autocommit writer connection that also locks tableName; the finally block releases
        // that lock before the registry lock.
        final Connection conn = createConnection(false, false, tableName);
        boolean success = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // Folds the name the way the database stores unquoted identifiers, so the metadata
            // lookup and the registry column match; for example Orders becomes ORDERS where upper
            // case is stored.
            this.dbTableName = FSTableManagerDB.getMetaTableName(tableName, conn.getMetaData());
            rs = conn.getMetaData().getTables(null, null, this.dbTableName, null);
            // The result set is closed and nulled at once so the finally block does not close it a
            // second time.
            boolean exist = rs.next();
            rs.close();
            rs = null;
            if (exist)
            {
                if (override)
                {
                    // With override the existing table and all its rows are dropped, and exist is
                    // cleared so the table is recreated just below.
                    String sqlStatement = "DROP TABLE "  + this.dbTableName;
                    ps = conn.prepareStatement(sqlStatement, ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_UPDATABLE);
                    ps.executeUpdate();
                    ps.close();
                    ps = null;
                    exist = false;
                }
            }
            if (!exist)
            {
                // Uses the caller's name unquoted, which the database folds the same way as
                // dbTableName; hasAutoIncrement true makes rowID an identity column.
                String sqlStatement = getCreateTableStatement(tableName, tableDef, true);
                ps = conn.prepareStatement(sqlStatement, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                ps.executeUpdate();
                ps.close();
                ps = null;
            }

            final StringBuilder sb = new StringBuilder(68);
            sb.append("SELECT tid FROM ").append(FSTableManagerDB.SOTABLES_NAME).append(" WHERE dbTableName = ?");
            ps = conn.prepareStatement(sb.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ps.setString(1, this.dbTableName);
            rs = ps.executeQuery();
            // A registry row with this stored name keeps its tid and gets the new definition,
            // time, flag and hash; its soTableName is left as it was.
            if (rs.next())
            {
                this.tableID = rs.getInt("tid");
                rs.close();
                rs = null;
                ps.close();
                ps = null;
                sb.setLength(0);
                sb.append("UPDATE ").append(FSTableManagerDB.SOTABLES_NAME);
                sb.append(" SET tDef = ?, createTime = ?, historize = ?, hash = ? WHERE tid = ?");
                ps = conn.prepareStatement(sb.toString());
                // tableDef must be an AbstractTableDef, whose writeObject gives the bytes for the
                // tDef column.
                ps.setBytes(1, ((AbstractTableDef) tableDef).writeObject());
                // A null timestamp throws NullPointerException here; it is not caught, but the
                // finally block still rolls back and releases both locks.
                ps.setTimestamp(2, new Timestamp(getTimestamp().getTime()));
                ps.setBoolean(3, isHistorized());
                ps.setBytes(4, this.hash);
                ps.setInt(5, this.tableID);
                ps.executeUpdate();
            }
            else
            {
                // No registry row yet: a fresh tid is taken and the row is inserted with tableName
                // as the logical name.
                rs.close();
                rs = null;
                ps.close();
                ps = null;
                StringBuilder sql = new StringBuilder(95);
                sql.append("INSERT INTO ");
                sql.append(FSTableManagerDB.getSotablesName(conn.getMetaData()));
                sql.append(" (tid,soTableName,dbTableName,tDef,createTime,historize,hash) VALUES(?,?,?,?,?,?,?)");
                ps = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                // The next tid is read in this transaction; the registry lock keeps this manager's
                // other tables from taking the same tid meanwhile.
                this.tableID = lookupForTableIndex(conn);
                ps.setInt(1, this.tableID);
                ps.setString(2, tableName);
                ps.setString(3, this.dbTableName);
                ps.setBytes(4, ((AbstractTableDef) tableDef).writeObject());
                ps.setTimestamp(5, new Timestamp(getTimestamp().getTime()));
                ps.setBoolean(6, isHistorized());
                ps.setBytes(7, this.hash);
                ps.executeUpdate();
            }
            // Set only after every statement ran, so any exception, not just SQLException, leaves
            // it false and the finally block rolls back.
            success = true;
        }
        catch(SQLException ex)
        {
            Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), S_CREATEDBTABLE, ex);
            // The finally block still runs, rolling back, setting tableID to -1 and releasing both
            // locks.
            return;
        }
        finally
        {
            if (rs != null)
                try
                {
                    rs.close();
                }
                catch(SQLException ex2)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), S_CREATEDBTABLE, ex2);
                }
            if (ps != null)
                try
                {
                    ps.close();
                }
                catch(SQLException ex2)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), S_CREATEDBTABLE, ex2);
                }
            if (conn != null)
            {
                try
                {
                    // Commit or rollback happens before the locks are released, so no other user
                    // of tableName sees a half-made table.
                    if (success)
                        conn.commit();
                    else
                    {
                        conn.rollback();
                        // -1 tells writeTableInfo and the manager's create that the table could
                        // not be made.
                        this.tableID = -1;
                    }
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), S_CREATEDBTABLE, ex);
                }
                this.dbManager.closeConnection(conn, false, tableName);
            }
            // Released last, after the commit, so the next tid read by another table of this
            // manager already sees this row.
            this.dbManager.getMutex().leaveWriter(FSTableManagerDB.SOTABLES_NAME);
        }
    }

    // Next free table id: highest tid in the tables registry plus one
    private int lookupForTableIndex(final Connection conn)
    {
        // Also the value returned when the query fails.
        int result = 1;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            StringBuilder sql = new StringBuilder("SELECT MAX(tid) FROM ");
            sql.append(FSTableManagerDB.getSotablesName(conn.getMetaData()));
            rs = stmt.executeQuery(sql.toString());
            if (rs.next())
                result = rs.getInt(1) + 1;
        }
        catch(SQLException ex)
        {
            Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "lookupForTableIndex", ex);
            return result;
        }
        finally
        {
            if (rs != null)
                try
                {
                    rs.close();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "lookupForTableIndex", ex);
                }
            if (stmt != null)
                try
                {
                    stmt.close();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "lookupForTableIndex", ex);
                }
        }

        return result;
    }

    /**
     * Regular-table form: a historized definition gets the sid column and sid as the first member
     * of the unique key.
     */
    public static String getCreateTableStatement(final String tableName, final TableDef tableDef, final boolean hasAutoIncrement)
    {
        return getCreateTableStatement(tableName, tableDef, hasAutoIncrement, false);
    }

    public static String getCreateTableStatement(final String tableName, final TableDef tableDef, final boolean hasAutoIncrement, boolean tmpTable)
    {
        // A definition without columns yields null instead of a statement.
        if (tableDef.getColumnCount() == 0)
            return null;
        StringBuilder sql = new StringBuilder(57);
        sql.append("CREATE TABLE ");
        sql.append(tableName).append(" (");
        // Historized tables carry an extra sid column, which getRowCount filters on; temporary
        // tables never get it.
        if (!tmpTable && tableDef.isHistorized())
            sql.append("sid INTEGER, ");
        sql.append("rowID INTEGER");
        // With hasAutoIncrement the database numbers rowID from 1 upward; otherwise rows inserted
        // without a rowID get 0.
        if (hasAutoIncrement)
            sql.append(" generated by default as identity (START WITH 1, INCREMENT BY 1)");
        else
            sql.append(" DEFAULT 0");
        sql.append(',');
        // Columns follow rowID in definition order, each as name plus the SQL type from
        // TableDefDB.typeToString; for historized T with columns a and b and one key the result is
        // CREATE TABLE T (sid INTEGER, rowID INTEGER generated by default as identity (START WITH
        // 1, INCREMENT BY 1),a <type>, b <type>, CONSTRAINT T_KEYS UNIQUE (sid, a)).
        for (int i=0;i<tableDef.getColumnCount();++i)
        {
            sql.append(tableDef.getColumnName(i)).append(' ');
            sql.append(TableDefDB.typeToString(tableDef.getColumnType(i)));
            if (i < tableDef.getColumnCount()-1)
                sql.append(", ");
        }
        if (tableDef.getKeysCount() > 0)
        {
            boolean bFirst = true;
            sql.append(", CONSTRAINT ").append(tableName).append("_KEYS UNIQUE (");
            if (!tmpTable && tableDef.isHistorized())
            {
                sql.append("sid");
                bFirst = false;
            }
            final int keys = tableDef.getKeysCount();
            // Key columns are taken to be the first getKeysCount columns of the definition, in
            // order.
            for (int i=0;i<keys;++i)
            {
                if (bFirst)
                    bFirst=false;
                else
                    sql.append(", ");
                sql.append(tableDef.getColumnName(i));
            }
            sql.append(')');
        }
        sql.append(')');
        return sql.toString();
    }

    /**
     * Fills id, stored name, time, hash, flag and definition from the registry row whose logical
     * name is tableName; with no such row, or on an SQL error, the fields keep their values, and
     * the view is not set here.
     */
    public void initFromDB(final String tableName)
    {
        PreparedStatement pstmt = null;
        final boolean readOnly = true;
        // Autocommit read with a null name, so no table lock is taken.
        final Connection conn = createConnection(true, readOnly, null);
        ResultSet rs = null;
        try
        {
            StringBuilder sql = new StringBuilder(34);
            sql.append("SELECT * from ");
            sql.append(FSTableManagerDB.getSotablesName(conn.getMetaData())).append(" WHERE soTableName=?");
            pstmt = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            pstmt.setString(1, tableName);
            rs = pstmt.executeQuery();
            if (rs.next())
            {
                this.tableID = rs.getInt("tid");
                this.dbTableName = rs.getString("dbTableName");
                this.timestamp = rs.getTimestamp("createTime");
                this.hash = rs.getBytes("hash");
                this.historized = rs.getBoolean("historize");
                this.tableDef = AbstractTableDef.getInstance(rs.getBytes("tDef"));
            }
        }
        catch(SQLException ex)
        {
            Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "initFromDB", ex);
        }
        finally
        {
            if (rs != null)
                try
                {
                    rs.close();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "initFromDB", ex);
                }
            if (pstmt != null)
                try
                {
                    pstmt.close();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "initFromDB", ex);
                }
            closeConnection(conn, readOnly, null);
        }
    }

    @Override
    public void deleteTable()
    {
        // Covers both a table never registered (0) and a failed registration (-1).
        if (this.tableID <= 0)
            return;
        final boolean readOnly = false;
        PreparedStatement pstmt = null;
        // Writer lock on the stored name; dropping the table, clearing its snapshot rows and
        // deleting its registry row form one transaction.
        Connection conn = this.dbManager.getConnection(false, readOnly, this.dbTableName);
        boolean success = false;
        try
        {
            StringBuilder sql = new StringBuilder("DROP TABLE ");
            sql.append(this.dbTableName);
            pstmt = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            pstmt.executeUpdate();
            pstmt.close();
            pstmt = null;
            // Rows of SnapshotsTable for this tid are removed only for historized tables.
            if (isHistorized())
            {
                sql = new StringBuilder("DELETE FROM ");
                sql.append(FSTableManagerDB.getSnapshotTableName(conn.getMetaData()));
                sql.append(" WHERE tid=").append(this.tableID);
                pstmt = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                pstmt.executeUpdate();
                pstmt.close();
                pstmt = null;
            }
            sql = new StringBuilder("DELETE FROM ");
            sql.append(FSTableManagerDB.getSotablesName(conn.getMetaData())).append(" WHERE tid=");
            sql.append(this.tableID);
            pstmt = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            pstmt.executeUpdate();
            success = true;
        }
        catch(SQLException ex)
        {
            Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "deleteTable", ex);
        }
        finally
        {
            try
            {
                // Committed only when every statement succeeded; any failure rolls back all of
                // them.
                if (success)
                    conn.commit();
                else
                    conn.rollback();
            }
            catch(SQLException ex1)
            {
                Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "deleteTable", ex1);
            }
            if (pstmt != null)
                try
                {
                    pstmt.close();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "deleteTable", ex);
                }
            this.dbManager.closeConnection(conn, readOnly, this.dbTableName);
        }
    }

    /**
     * Counts all rows, or for a historized table with sid above 0 only rows with that sid; sid 3
     * gives SELECT count(*) FROM <table> WHERE sid=3. Any SQL error yields 0.
     */
    public int getRowCount(final int sid)
    {
        int result = 0;
        final boolean readOnly = true;
        // Reader lock on the stored name, released by closeConnection in the finally block.
        final Connection conn = createConnection(true, readOnly, this.dbTableName);
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            StringBuilder sql = new StringBuilder("SELECT count(*) FROM ");
            sql.append(this.dbTableName);
            if (isHistorized() && 0 < sid)
            {
                sql.append(" WHERE sid=").append(sid);
            }
            rs = stmt.executeQuery(sql.toString());
            if (rs.next())
                result = rs.getInt(1);
        }
        catch(SQLException ex)
        {
            Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "getRowCount", ex);
            return result;
        }
        finally
        {
            if (rs != null)
                try
                {
                    rs.close();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "getRowCount", ex);
                }
            if (stmt != null)
                try
                {
                    stmt.close();
                }
                catch(SQLException ex)
                {
                    Logger.getLogger(FSTableDB.class.getName()).throwing(FSTableDB.class.getName(), "getRowCount", ex);
                }
            closeConnection(conn, readOnly, this.dbTableName);
        }

        return result;
    }
}
