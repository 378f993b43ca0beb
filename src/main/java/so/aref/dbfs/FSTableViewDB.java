/*
 * Runs a table view's changes as a transaction on a temporary copy of an FSTableDB table.
 * startTransaction has the subclass create the temporary table and records its name.
 * commitTransaction has the subclass copy it back and then drops it, while rollbackTransaction
 * only drops it. While no name is recorded, getTmpTableName returns the underlying table's name,
 * so work goes straight to that table.
 */
package so.aref.dbfs;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import so.aref.TableDef;
import so.aref.db.spi.FSTableViewSpi;

public abstract class FSTableViewDB implements FSTableViewSpi {
    private static final Logger     LOGGER = Logger.getLogger(FSTableViewDB.class.getName());

    /**
     * Null outside a transaction; set by startTransaction and reset to null by both commit and
     * rollback, whatever their outcome.
     */
    protected String                tmpTableName = null;
    protected FSTableDB             tableDB;

    protected FSTableViewDB(FSTableDB tableDB) {
        this.tableDB = tableDB;
    }

    /**
     * This creates the temporary table used during table instance.
     */
    abstract protected String   createTmpTable();

    /**
     * Copies the temporary table into the original table.
     */
    abstract protected boolean  copyTmpTableToTable();

    /**
     * Returns the associated FSTableDB object.
     * 
     * @return
     */
    public FSTableDB getTableDB() {
        return tableDB;
    }

    public String getTmpTableName() {
        return tmpTableName != null ? tmpTableName : tableDB.getDBTableName();
    }


    public boolean startTransaction() {
        tmpTableName = createTmpTable();
        // A subclass reports failure by returning null, which leaves the view with no transaction.
        return (tmpTableName != null);
    }

    public boolean commitTransaction() {
        // Without a temporary table there is nothing to copy; getTmpTableName would name the
        // underlying table.
        boolean result = tmpTableName != null && copyTmpTableToTable();
        // If the copy failed, the short-circuit skips the drop and the method returns false.
        result = result && deleteTmpTable();

        tmpTableName = null;
        return result;
    }

    public void rollbackTransaction() {
        if (tmpTableName != null) {
            deleteTmpTable();
        }
        tmpTableName = null;
    }

    /**
     * Called from commit and rollback only while a temporary name is recorded; an SQL error is
     * logged and gives false.
     */
    protected boolean deleteTmpTable() {
        boolean result = false;

        Connection conn = null;
        Statement stmt = null;
        try {
            conn = tableDB.createConnection(true, false, null);
            stmt = conn.createStatement();
            stmt.executeUpdate(
                "DROP TABLE " + getTmpTableName());
            result = true;
        } catch (SQLException ex) {
            LOGGER.throwing(FSTableViewDB.class.getName(), "deleteTmpTable", ex);
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    LOGGER.throwing(FSTableViewDB.class.getName(), "deleteTmpTable", ex);
                }
            }
            // Runs even when createConnection threw, so conn may still be null here.
            tableDB.closeConnection(conn, false, null);
        }

        return result;
    }

    public TableDef getTableDef() {
        return tableDB.getTableDef();
    }

}
