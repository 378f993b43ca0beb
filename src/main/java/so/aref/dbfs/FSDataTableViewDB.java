/*
 * Keeps an editable working copy of one database table: createTmpTable copies the table's rows
 * into a new table, the edit methods change only that working table via getTmpTableName, and
 * copyTmpTableToTable writes it back. The write-back is a single transaction on one connection:
 * clearOldData empties the target, rows with a nonzero rowID are copied with their rowID, and rows
 * with rowID zero are copied without it. The per-thread flag TL_CWC picks which of those two
 * passes createWhereCause filters for, and createSIDWhere and createSIDSelect are hooks a subclass
 * overrides to limit the work to one sid.
 */
package so.aref.dbfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import so.aref.TableDef;
import so.aref.TableRow;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;
import so.aref.db.spi.FSDataTableViewSpi;

public class FSDataTableViewDB extends FSTableViewDB implements FSDataTableViewSpi {

    private static final String S_DELETEROW = "deleteRow";

    private static final String S_WHERE = " WHERE ";

    private static final Logger LOGGER = Logger.getLogger(FSDataTableViewDB.class.getName());

    /**
     * Per-thread switch read by createWhereCause: unset selects rows with rowId <> 0, TRUE selects
     * rows with rowId = 0; being thread-local, a copy running on another thread cannot flip it.
     */
    private static final ThreadLocal<Boolean> TL_CWC = new ThreadLocal<Boolean>();

    public FSDataTableViewDB(FSTableDB tableDB) {
        super(tableDB);
    }

    /**
     * With no condition here, clearOldData deletes every row of the table.
     */
    protected String createSIDWhere(boolean directInclude) {
        return "";
    }

    protected String createSIDSelect(boolean directInclude) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Binds val at psIndex, using the type of column columnIndex to choose the conversion: a plain
     * java.util.Date with getTime 1000 bound to a column of type 12 becomes new Timestamp(1000).
     * Values already of the target java.sql class, non-Date values, nulls and other column types
     * are bound unchanged. Because java.sql.Timestamp extends java.util.Date, a Timestamp bound to
     * a type 11 column is turned into a java.sql.Date.
     */
    protected void setObject(PreparedStatement ps, int psIndex, Object val, int columnIndex)
            throws SQLException {
        Object rval = val;
        if (val != null) {
            // convert java.util.Date values to the matching java.sql type of the column
            final TableDef tableDef = tableDB.getTableDef();
            int columnType = tableDef.getColumnType(columnIndex);
            switch (columnType) {
                case 10:
                    if ((val instanceof java.util.Date) && !(val instanceof java.sql.Time)) {
                        rval = new java.sql.Time(((java.util.Date) val).getTime());
                    }
                    break;
                case 11:
                    if ((val instanceof java.util.Date) && !(val instanceof java.sql.Date)) {
                        rval = new java.sql.Date(((java.util.Date) val).getTime());
                    }
                    break;
                case 12:
                    if ((val instanceof java.util.Date) && !(val instanceof java.sql.Timestamp)) {
                        rval = new java.sql.Timestamp(((java.util.Date) val).getTime());
                    }
                    break;
            }
        }
        ps.setObject(psIndex, rval);
    }

    /**
     * Copies every row of the main table, rowID included, into tmpTableName on the caller's
     * connection; the caller owns and closes conn.
     */
    protected void copyTableToTmpTable(Connection conn, String tmpTableName) throws SQLException {
        PreparedStatement ps = null;
        try {
            String sql = createCopyTableStatement(tableDB.getDBTableName(), tmpTableName, tableDB.getTableDef(), true);
            ps = conn.prepareStatement(sql,
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            ps.executeUpdate();
        } finally {
            closeSQL("copyTableToTmpTable", null, ps);
        }
    }

    @Override
    protected String createTmpTable() {
        // The name is the table name, an underscore and the current milliseconds, so for a table
        // items at 123456 the working table is items_123456.
        String tmpTableName = tableDB.getDBTableName() + '_' + System.currentTimeMillis();
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            String sqlStatement = FSTableDB.getCreateTableStatement(tmpTableName, tableDB.getTableDef(), false, true);
            conn = tableDB.createConnection(true, false, null);
            ps = conn.prepareStatement(sqlStatement,
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_UPDATABLE);
            ps.executeUpdate();
            // The copy reuses the same connection that created the table, so the new table is
            // visible to it.
            copyTableToTmpTable(conn, tmpTableName);
        } catch (SQLException ex) {
            LOGGER.throwing(FSDataTableViewDB.class.getName(), "createTmpTable", ex);
            // Callers get null instead of a table name when creating or filling the table fails.
            tmpTableName = null;
        } finally {
            closeSQL("createTmpTable", null, ps);
            tableDB.closeConnection(conn, false, null);
        }
        return tmpTableName;
    }

    /**
     * Uses the caller's connection, so the delete belongs to the caller's transaction and is
     * undone with it on rollback.
     */
    protected void clearOldData(Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            // clear old data
            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ");
            sql.append(tableDB.getDBTableName());
            String s = createSIDWhere(true);
            if (s.length() != 0) {
                sql.append(S_WHERE).append(s);
            }
            ps = conn.prepareStatement(sql.toString(),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ps.executeUpdate();
        } finally {
            closeSQL("clearOldData", null, ps);
        }
    }

    @Override
    protected boolean copyTmpTableToTable() {
        boolean result = false;
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            // One transaction, so a failed copy leaves the old rows in place.
            conn = tableDB.createConnection(false, false, null);
            clearOldData(conn);
            // copy new data
            TL_CWC.set(null);
            String sql = createCopyTableStatement(getTmpTableName(), tableDB.getDBTableName(), tableDB.getTableDef(), false, true, true);
            ps = conn.prepareStatement(sql,
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ps.executeUpdate();
            // Closed and nulled here so the finally block closes only the second statement and not
            // this one twice.
            ps.close();
            ps = null;
            // Second pass: rows with rowID zero, inserted without a rowID column so the target
            // table supplies that value itself.
            TL_CWC.set(Boolean.TRUE);
            sql = createCopyTableStatement(getTmpTableName(), tableDB.getDBTableName(), tableDB.getTableDef(), false, false, true);
            ps = conn.prepareStatement(sql,
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ps.executeUpdate();
            conn.commit();
            result = true;
        } catch (SQLException ex) {
            LOGGER.throwing(FSDataTableViewDB.class.getName(), "copyTmpTableToTable", ex);
            try {
                // Rolls back the delete and any copied rows, so the target keeps its old contents.
                conn.rollback();
            } catch (SQLException ex2) {
                LOGGER.throwing(FSDataTableViewDB.class.getName(), "copyTmpTableToTable", ex2);
            }
        } finally {
            // Reset on every exit so later calls on this thread start from the nonzero-rowID
            // filter again.
            TL_CWC.set(null);
            closeSQL("copyTmpTableToTable", null, ps);
            tableDB.closeConnection(conn, false, null);
        }
        return result;
    }

    /**
     * Copies all rows with their rowID and no rowID filter; copyTableToTmpTable uses it with
     * toTemp true.
     */
    protected String createCopyTableStatement(final String tableFrom, final String tableTo, TableDef tableDef, boolean toTemp) {
        return createCopyTableStatement(tableFrom, tableTo, tableDef, toTemp, true, false);
    }

    /**
     * Builds INSERT INTO tableTo (rowID, sid, <columns>) SELECT rowID, <sid expression>,<columns>
     * FROM tableFrom WHERE <condition>. rowID appears only when includeRowID is set, sid only when
     * copying back to the main table (toTemp false) of a historized table, and WHERE only when
     * createWhereCause returns text. The column list always comes from tableDB's own definition;
     * the tableDef argument only decides historization and is handed to createWhereCause.
     */
    protected String createCopyTableStatement(final String tableFrom, final String tableTo, TableDef tableDef,
            boolean toTemp, boolean includeRowID, boolean restrictRowID) {
        StringBuilder sql = new StringBuilder(58);
        sql.append("INSERT INTO ").append(tableTo).append(" (");
        if (includeRowID) {
            sql.append("rowID, ");
        }
        if (!toTemp && tableDef.isHistorized()) {
            sql.append("sid, ");
        }
        sql.append(TableDefDB.getColumnNamesList(tableDB.getTableDef()));
        sql.append(") SELECT ");
        if (includeRowID) {
            sql.append("rowID,");
        }
        if (!toTemp && tableDef.isHistorized()) {
            String s = createSIDSelect(true);
            sql.append(' ').append(s).append(',');
        }
        sql.append(TableDefDB.getColumnNamesList(tableDB.getTableDef()));
        sql.append(" FROM ").append(tableFrom);
        String whereCause = createWhereCause(tableFrom, tableDef, restrictRowID, toTemp);
        if (whereCause.length() > 0) {
            sql.append(S_WHERE).append(whereCause);
        }
        return sql.toString();
    }

    /**
     * Returns no condition unless restrictRowID is set; otherwise TL_CWC on the current thread
     * decides between the zero and the nonzero rowID filter.
     */
    protected String createWhereCause(String tableFrom, TableDef tableDef, boolean restrictRowID,
            boolean toTemp) {
        if (!restrictRowID) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (TL_CWC.get() != null) {
            sb.append(" rowId = 0 ");
        } else {
            sb.append(" rowId <> 0 ");
        }
        return sb.toString();
    }

    public int getRowCount() {
        // -1 is passed where the sid-bound subclass passes its sid.
        return tableDB.getRowCount(-1);
    }

    /**
     * Reads createTime for this table from the sotables table; returns null when no row matches or
     * a SQLException occurs, which is only logged.
     */
    public Date getTimestamp() {
        Date result = null;
        final boolean readOnly = true;
        Connection conn = tableDB.createConnection(true, readOnly, null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuilder sql = new StringBuilder(53);
            sql.append("SELECT createTime FROM ");
            sql.append(FSTableManagerDB.getSotablesName(conn.getMetaData())).append(" WHERE dbTableName=?");
            ps = conn.prepareStatement(sql.toString(),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ps.setString(1, tableDB.getDBTableName());
            rs = ps.executeQuery();
            if (rs.next()) {
                result = new Date(rs.getTimestamp(1).getTime());
            }
        } catch (SQLException ex) {
            LOGGER.throwing(FSDataTableViewDB.class.getName(), "getTimestamp", ex);
        } finally {
            closeSQL("getTimestamp", rs, ps);
            tableDB.closeConnection(conn, readOnly, null);
        }
        return result;
    }

    /**
     * Writes createTime of the sotables row whose dbTableName matches this table; getTimestamp
     * reads it back.
     */
    public void updateTimestamp(Date timestamp) {
        final boolean readOnly = false;
        Connection conn = tableDB.createConnection(true, readOnly, null);
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder(60);
            sql.append("UPDATE ");
            sql.append(FSTableManagerDB.getSotablesName(conn.getMetaData())).append(" SET createTime=? WHERE dbTableName=?");
            ps = conn.prepareStatement(sql.toString());
            // timestamp must not be null, since getTime is called on it; errors are only logged,
            // so the caller cannot tell whether a row was updated.
            ps.setTimestamp(1, new java.sql.Timestamp(timestamp.getTime()));
            ps.setString(2, tableDB.getDBTableName());
            ps.executeUpdate();
        } catch (SQLException ex) {
            LOGGER.throwing(FSDataTableViewDB.class.getName(), "updateTimestamp", ex);
        } finally {
            closeSQL("updateTimestamp", null, ps);
            tableDB.closeConnection(conn, readOnly, null);
        }
    }

    public FSIndex sortBy(int sortedColumn) {
        return new FSIndexDB(tableDB, sortedColumn, -1);
    }

    public FSLoader loader(FSIndex index) {
        return new FSLoaderDB(tableDB, index, -1);
    }

    /**
     * Inserts into the working table, not the main one, binding each column by its index; for
     * columns a, b, c the statement is INSERT INTO tmp ( a, b, c) VALUES (?,?,?). Returns false
     * without touching the database when the row has a different TableDef, and false on a
     * SQLException.
     */
    public boolean insertRow(TableRow row) {
        if (!tableDB.getTableDef().equals(row.getTableDef())) {
            return false;
        }
        boolean result = false;
        final boolean readOnly = false;
        Connection conn = tableDB.createConnection(true, readOnly, tableDB.getDBTableName());
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder(40);
            sql.append("INSERT INTO ");
            sql.append(getTmpTableName()).append(" ( ");
            final int columnsCount = tableDB.getTableDef().getColumnCount();
            List<Object> values = new ArrayList<Object>();
            boolean bFirst = true;
            for (int i = 0; i < columnsCount; i++) {
                if (!bFirst) {
                    sql.append(", ");
                } else {
                    bFirst = false;
                }
                sql.append(tableDB.getTableDef().getColumnName(i));
                values.add(row.get(i));
            }
            sql.append(") VALUES (");
            bFirst = true;
            for (int i = 0, j = values.size(); i < j; i++) {
                if (bFirst) {
                    bFirst = false;
                } else {
                    sql.append(',');
                }
                sql.append('?');
            }
            sql.append(')');
            ps = conn.prepareStatement(sql.toString(),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            for (int i = 0; i < values.size(); i++) {
                setObject(ps, i + 1, values.get(i), i);
            }
            result = ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            LOGGER.throwing(FSDataTableViewDB.class.getName(), "insertRow", ex);
        } finally {
            closeSQL("insertRow", null, ps);
            tableDB.closeConnection(conn, readOnly, tableDB.getDBTableName());
        }
        return result;
    }

    public boolean updateRow(TableRow row, int index) {
        if (!tableDB.getTableDef().equals(row.getTableDef())) {
            return false;
        }
        boolean result = false;
        final boolean readOnly = false;
        Connection conn = tableDB.createConnection(true, readOnly, tableDB.getDBTableName());
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("UPDATE ").append(getTmpTableName()).append(" SET ");
            final int columnsCount = tableDB.getTableDef().getColumnCount();
            List<Object> values = new ArrayList<Object>();
            // Columns before getKeysCount are the key; only the columns after them are updated.
            for (int i = tableDB.getTableDef().getKeysCount(); i < columnsCount; i++) {
                sql.append(tableDB.getTableDef().getColumnName(i)).append("=?,");
                values.add(row.get(i));
            }
            // Drops the comma left after the last SET assignment.
            sql.setLength(sql.length() - 1);
            sql.append(" WHERE ");
            boolean bFirst = true;
            for (int i = 0; i < tableDB.getTableDef().getKeysCount(); i++) {
                if (bFirst) {
                    bFirst = false;
                } else {
                    sql.append(" AND ");
                }
                String columnName = tableDB.getTableDef().getColumnName(i);
                sql.append(columnName).append("=?");
                values.add(row.get(i));
            }
            ps = conn.prepareStatement(sql.toString(),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            // The SET values come first, then the keys, so value i is column (i + keys) % columns.
            for (int i = 0; i < values.size(); i++) {
                setObject(ps, i + 1, values.get(i), (i + tableDB.getTableDef().getKeysCount()) % columnsCount);
            }
            int updatedRows = ps.executeUpdate();
            // True only when exactly one row matched the key, so a missing key or a duplicate key
            // both give false.
            result = (updatedRows == 1);
        } catch (SQLException ex) {
            LOGGER.throwing(FSDataTableViewDB.class.getName(), "updateRow", ex);
        } finally {
            closeSQL("updateRow", null, ps);
            tableDB.closeConnection(conn, readOnly, tableDB.getDBTableName());
        }
        return result;
    }

    /**
     * Deletes from the working table by key only; since the key columns are the first getKeysCount
     * columns, value i binds as column i. True when at least one row was removed.
     */
    public boolean deleteRow(TableRow row, int index) {
        if (!tableDB.getTableDef().equals(row.getTableDef())) {
            return false;
        }
        boolean result = false;
        final boolean readOnly = false;
        Connection conn = tableDB.createConnection(true, readOnly, tableDB.getDBTableName());
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder("DELETE FROM ");
            sql.append(getTmpTableName()).append(S_WHERE);
            List<Object> values = new LinkedList<Object>();
            boolean bFirst = true;
            for (int i = 0; i < tableDB.getTableDef().getKeysCount(); i++) {
                if (bFirst) {
                    bFirst = false;
                } else {
                    sql.append(" AND ");
                }
                String columnName = tableDB.getTableDef().getColumnName(i);
                sql.append(columnName).append("=?");
                values.add(row.get(i));
            }
            ps = conn.prepareStatement(sql.toString(),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            for (int i = 0; i < values.size(); i++) {
                setObject(ps, i + 1, values.get(i), i);
            }
            result = ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            LOGGER.throwing(FSDataTableViewDB.class.getName(), S_DELETEROW, ex);
        } finally {
            closeSQL(S_DELETEROW, null, ps);
            tableDB.closeConnection(conn, readOnly, tableDB.getDBTableName());
        }
        return result;
    }

    /**
     * Empties the working table; returns false when it was already empty as well as on a
     * SQLException.
     */
    public boolean deleteAll() {
        boolean result = false;
        final boolean readOnly = false;
        Connection conn = tableDB.createConnection(true, readOnly, tableDB.getDBTableName());
        PreparedStatement ps = null;
        try {
            StringBuilder sql = new StringBuilder("DELETE FROM "); 
            sql.append(getTmpTableName());
            ps = conn.prepareStatement(sql.toString(),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            result = ps.executeUpdate() > 0;
        } catch (SQLException ex) {
            LOGGER.throwing(FSDataTableViewDB.class.getName(), "deleteAll", ex);
        } finally {
            closeSQL("deleteAll", null, ps);
            tableDB.closeConnection(conn, readOnly, tableDB.getDBTableName());
        }
        return result;
    }

    /**
     * Closes the result set before its statement, tolerates nulls and only logs close failures
     * under mname, so it never throws out of a finally block.
     */
    private void closeSQL(String mname, ResultSet rs, PreparedStatement ps) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ex) {
                LOGGER.throwing(FSDataTableViewDB.class.getName(), mname, ex);
            }
        }
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException ex) {
                LOGGER.throwing(FSDataTableViewDB.class.getName(), mname, ex);
            }
        }
    }
}
