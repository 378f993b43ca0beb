/*
 * Keeps snapshot records (sid, validity interval, creation time, last-use time) in one shared
 * table keyed by a table id (tid), scoped to the tid that tableDB reports. Each public method
 * first calls init, so the shared table is created if metadata does not report it. getSnapshots
 * and getSnapshot read the shared table filtered by tid. insert, update, delete and the id lookup
 * act on the table named by getTmpTableName instead, which has no tid column. createTmpTable fills
 * such a table with this tid's rows, copyTmpTableToTable replaces this tid's shared rows with its
 * contents in one transaction, and deleteTmpTable drops it.
 */
package so.aref.dbfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import so.aref.DateInterval;
import so.aref.db.Snapshot;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSSnapshotsTableViewSpi;

/**
 * Every SQLException is logged and swallowed, so callers see failure only as an empty list, null,
 * false or a null table name.
 */
public class FSSnapshotsTableViewDB extends FSTableViewDB implements FSSnapshotsTableViewSpi {
	private static final Logger LOGGER = Logger.getLogger(FSSnapshotsTableViewDB.class.getName());
	public FSSnapshotsTableViewDB(FSTableDB table) {
		super(table);
	}

	/**
	 * Synchronizing on this instance serializes the existence check and CREATE only among callers
	 * that share this object.
	 */
	private void init() {
			synchronized(this) {
				this.checkForExistSnapshotsTable();
			}
	}
	/**
	 * Runs once per public call. It creates the shared table only when metadata reports no table
	 * under the name FSTableManagerDB gives for this connection; the CREATE itself always uses the
	 * name SNAPSHOT_TABLE_NAME as it is.
	 */
	private void checkForExistSnapshotsTable() {
		boolean readOnly = false;
		Connection conn = tableDB.createConnection(true, readOnly, null);
		Statement statement = null;
		ResultSet rs = null;
		try {
			String metaName = FSTableManagerDB.getSnapshotTableName(conn.getMetaData());
			rs = conn.getMetaData().getTables(null, null, metaName, null);
			// Any row from getTables means the table is present; the result set is closed and
			// nulled at once so the finally block does not close it a second time.
			boolean exist = rs.next();
			rs.close();
			rs = null;
			if(!exist) {
				statement = conn.createStatement();
				statement.executeUpdate(this.getSnapshotTableCreateStatement());
			}
		} catch (SQLException ex) {
			LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "checkForExistSnapshotsTable", ex);
		} finally {
			closeSQL("checkForExistSnapshotsTable", rs, statement);
			tableDB.closeConnection(conn, readOnly, null);
		}
	}
	/**
	 * The shared table always gets the tid column and the composite key (tid,sid).
	 */
	private String getSnapshotTableCreateStatement() {
		return getSnapshotTableCreateStatement(FSTableManagerDB.SNAPSHOT_TABLE_NAME);
	}
	private String getSnapshotTableCreateStatement(String tableName) {
		return getSnapshotTableCreateStatement(tableName, true);
	}
	/**
	 * With includeTID false, sid alone is the primary key, so a copy holding one tid's rows cannot
	 * hold two rows with the same sid.
	 */
	private String getSnapshotTableCreateStatement(String tableName, boolean includeTID) {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(tableName).append(" (");
		if(includeTID)
			sb.append("tid INTEGER NOT NULL, ");
		// The column is declared validTO while the queries use validTo; unquoted SQL identifiers
		// are case-insensitive, so both name the same column.
		sb.append("sid INTEGER NOT NULL, validFrom TIMESTAMP, validTO TIMESTAMP, createTime TIMESTAMP, used TIMESTAMP, PRIMARY KEY (");
		if(includeTID)
			sb.append("tid,");
		sb.append("sid))");
		return sb.toString();
	}
	/**
	 * On SQLException the list holds only the rows read before the failure, or none; a NULL
	 * validTo reaches DateInterval as a null end, because getTimestamp returns null for SQL NULL.
	 */
	public List<Snapshot> getSnapshots() {
		this.init();
		List<Snapshot> result = new ArrayList<>();
		boolean readOnly = true;
		Connection conn = tableDB.createConnection(true, readOnly, null);
		Statement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder(180);
			sql.append("SELECT sid,validFrom,validTo,createTime,used FROM ")
					.append(FSTableManagerDB.getSnapshotTableName(conn.getMetaData()));
			// getTableID is appended as a number, so the statement text contains only digits here.
			sql.append(" WHERE tid=").append(tableDB.getTableID());
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = stmt.executeQuery(sql.toString());
			while(rs.next()) {
				DateInterval interval = new DateInterval(DateInterval.Type.DATETIME,
						rs.getTimestamp("validFrom"),
						rs.getTimestamp("validTo"));
				SnapshotDB snapshot = new SnapshotDB(rs.getInt("sid"), interval);
				snapshot.setTimestamp(rs.getTimestamp("createTime"));
				snapshot.setUsedTime(rs.getTimestamp("used"));
				result.add(snapshot);
			}
		} catch (SQLException ex) {
			LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "getSnapshots", ex);
		} finally {
			closeSQL("getSnapshots", rs, stmt);
			tableDB.closeConnection(conn, readOnly, null);
		}
		return result;
	}
	/**
	 * Returns null when no row matches, when an error occurs, or when init could not create the
	 * table.
	 */
	public Snapshot getSnapshot(int sid) {
        Snapshot sh = null;
		this.init();
		boolean readOnly = true;
		Connection conn = tableDB.createConnection(true, readOnly, null);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder(80);
			sql.append("SELECT validFrom,validTo,createTime,used FROM ")
					.append(FSTableManagerDB.getSnapshotTableName(conn.getMetaData()));
			sql.append(" WHERE tid=? AND sid=?");
			ps = conn.prepareStatement(sql.toString(),ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ps.setInt(1, tableDB.getTableID());
			ps.setInt(2, sid);
			rs = ps.executeQuery();
			// (tid,sid) is the shared table's key, so at most one row matches; if more came back,
			// the last one would win.
			while(rs.next()) {
				DateInterval interval = new DateInterval(DateInterval.Type.DATETIME,
						rs.getTimestamp("validFrom"),
						rs.getTimestamp("validTo"));
				SnapshotDB snapshot = new SnapshotDB(sid, interval);
				snapshot.setTimestamp(rs.getTimestamp("createTime"));
				snapshot.setUsedTime(rs.getTimestamp("used"));
                sh = snapshot;
			}
		} catch (SQLException ex) {
			LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "getSnapshot", ex);
		} finally {
			closeSQL("getSnapshot", rs, ps);
			tableDB.closeConnection(conn, readOnly, null);
		}
		return sh;
	}

    /**
     * Only builds a view object for the given id; it does not touch the database or call init.
     */
    public FSDataTableViewSpi getSnapshotTable(int id) {
        return new FSDataTableViewShDB(this.getTableDB(), id);
    }

    // returns the lowest unused snapshot id, starting at 1
    private int lookupForSnapshotIndex() {
        this.init();
        // Example: sids 1, 2, 4 give result 1, then 2, then 3, and 3 < 4 returns 3. An empty table
        // returns 1. After an error, the value reached so far is returned.
        int result = 1;
        boolean readOnly = true;
        Connection conn = tableDB.createConnection(true, readOnly, null);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
            StringBuilder sb = new StringBuilder(40);
            sb.append("SELECT sid FROM ").append(this.getTmpTableName());
            sb.append(" ORDER BY sid");
            rs = stmt.executeQuery(sb.toString());
            // The ORDER BY makes the first gap the lowest one; the early return still passes
            // through finally, which closes the statement and connection.
            while(rs.next()) {
                int snapshotID = rs.getInt(1);
                if(result<snapshotID)
                    return result;
                result = snapshotID+1;
            }
        } catch (SQLException ex) {
            LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "lookupForSnapshotIndex", ex);
        } finally {
            closeSQL("lookupForSnapshotIndex", rs, stmt);
            tableDB.closeConnection(conn, readOnly, null);
        }
        return result;
    }
    /**
     * The id is chosen on a separate connection before this insert opens its own, and interval
     * start and timestamp must be non-null.
     */
    public Snapshot insertSnapshot(DateInterval interval, Date timestamp) {
        this.init();
        SnapshotDB snapshot = null;
        int snapshotIndex = this.lookupForSnapshotIndex();
        boolean readOnly = false;
        Connection conn = tableDB.createConnection(false, readOnly, null);
        PreparedStatement ps = null;
        boolean success = false;
        try {
            StringBuilder sb = new StringBuilder(90);
            sb.append("INSERT INTO ").append(this.getTmpTableName());
            sb.append(" (sid,validFrom,validTo,createTime,used) VALUES(?,?,?,?,?)");
            ps = conn.prepareStatement(sb.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ps.setInt(1, snapshotIndex);
            // A null end is stored as SQL NULL, which getSnapshots later turns back into a null
            // interval end.
            ps.setTimestamp(2, new Timestamp(interval.getStart().getTime()));
            if(interval.getEnd()!=null)
                ps.setTimestamp(3, new Timestamp(interval.getEnd().getTime()));
            else
                ps.setNull(3, Types.TIMESTAMP);
            ps.setTimestamp(4, new Timestamp(timestamp.getTime()));
            // used is set to the insert time, but the returned object carries only sid, interval
            // and createTime.
            ps.setTimestamp(5, new Timestamp(new Date().getTime()));
            ps.executeUpdate();
            snapshot = new SnapshotDB(snapshotIndex, interval);
            snapshot.setTimestamp(timestamp);
            // success is set only after executeUpdate and the object build succeed; any failure,
            // including an unchecked exception, leaves it false, so finally rolls back.
            success = true;
        } catch (SQLException ex) {
            LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "insertSnapshot", ex);
        } finally {
            closeSQL("insertSnapshot", null, ps);
            try {
                // This connection is opened with false as its first argument, and the outcome is
                // committed or rolled back here before closing.
                if(success)
                    conn.commit();
                else
                    conn.rollback();
            } catch (SQLException ex) {
                LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "insertSnapshot", ex);
            }
            tableDB.closeConnection(conn, readOnly, null);
        }
        return (success) ? snapshot : null;
    }

    /**
     * Overwrites createTime and the interval and refreshes used to now; it returns true only when
     * exactly one row changed, so an unknown sid gives false.
     */
    public boolean updateSnapshot(int id, DateInterval interval, Date timestamp) {
        boolean rval = false;
        this.init();
        boolean readOnly = false;
        Connection conn = tableDB.createConnection(true,readOnly,null);
        PreparedStatement ps = null;
        try {
            StringBuilder sb = new StringBuilder(80);
            sb.append("UPDATE ").append(this.getTmpTableName());
            // The WHERE clause filters on sid alone, because the working table holds only one
            // tid's rows and has no tid column.
            sb.append(" SET createTime=?, validFrom=?, validTo=?, used=? WHERE sid=?");
            ps = conn.prepareStatement(sb.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            ps.setTimestamp(1,new Timestamp(timestamp.getTime()));
            ps.setTimestamp(2, new Timestamp(interval.getStart().getTime()));
            if(interval.getEnd()!=null)
                ps.setTimestamp(3, new Timestamp(interval.getEnd().getTime()));
            else
                ps.setNull(3, Types.TIMESTAMP);
            ps.setTimestamp(4, new Timestamp(new Date().getTime()));
            ps.setInt(5, id);
            rval = ps.executeUpdate() == 1;
        } catch (SQLException ex) {
            LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "updateSnapshot", ex);
        } finally {
            closeSQL("updateSnapshot", null, ps);
            tableDB.closeConnection(conn, readOnly, null);
        }
        return rval;
    }

    /**
     * Returns true only when exactly one row was removed; an unknown sid returns false.
     */
    public boolean deleteSnapshot(int id) {
        boolean rval = false;
        this.init();
        boolean readOnly = false;
        Connection conn = tableDB.createConnection(true,readOnly,null);
        Statement stmt = null;
        try {
            StringBuilder sb = new StringBuilder(33);
            sb.append("DELETE FROM ").append(this.getTmpTableName());
            sb.append(" WHERE sid=").append(id);
            stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
            rval = stmt.executeUpdate(sb.toString()) == 1;
            // Statement.close on an already closed statement has no effect, so the later close in
            // closeSQL does nothing more.
            stmt.close();
        } catch(SQLException ex) {
            LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "deleteSnapshot", ex);
        } finally {
            closeSQL("deleteSnapshot", null, stmt);
            tableDB.closeConnection(conn, readOnly, null);
        }
        return rval;
    }
    /**
     * createTmpTable copies from the shared table, so init runs first to make sure that table
     * exists.
     */
    @Override public boolean startTransaction() {
        this.init();
        return super.startTransaction();
    }
    @Override protected String createTmpTable() {
        // The name is SNAPSHOT_TABLE_NAME, an underscore and the current epoch milliseconds, for
        // example NAME_1700000000000.
        String tmpTableName = FSTableManagerDB.SNAPSHOT_TABLE_NAME + '_' + System.currentTimeMillis();
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = tableDB.createConnection(true, false, null);
			// includeTID false builds the table without a tid column and keyed by sid.
			String sqlStatement = getSnapshotTableCreateStatement(tmpTableName, false);
            ps = conn.prepareStatement(sqlStatement, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ps.executeUpdate();
			ps.close();
            ps = null;
            // Copies this tid's rows from the shared table; see copySnapshotsInTempTableStatement
            // for the exact form.
            sqlStatement = this.copySnapshotsInTempTableStatement( FSTableManagerDB.SNAPSHOT_TABLE_NAME, tmpTableName,false);
			ps = conn.prepareStatement(sqlStatement, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ps.executeUpdate();
		} catch(SQLException ex) {
			LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "createTmpTable", ex);
			// A null return is the only failure signal to the caller.
			tmpTableName = null;
		} finally {
			closeSQL("createTmpTable", null, ps);
			tableDB.closeConnection(conn, false, null);
		}
		return tmpTableName;
	}
	@Override protected boolean copyTmpTableToTable() {
		boolean result = false;
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = tableDB.createConnection(false, false, null);
			// clearOldData logs its own failures and does not stop the copy. Rows left for this
			// tid would then collide with the (tid,sid) key and make the insert fail, returning
			// false. The delete and the copy are one transaction, so a failed copy keeps the rows.
			this.clearOldData(conn);
            // The tid is written as a literal, because the working table has no tid column to
            // copy.
            String sql = this.copySnapshotsInTempTableStatement(this.getTmpTableName(), FSTableManagerDB.SNAPSHOT_TABLE_NAME,true);
			ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			ps.executeUpdate();
			// The commit covers both the delete done in clearOldData and this insert, because both
			// run on the same connection.
			conn.commit();
			result = true;
		} catch(SQLException ex) {
			LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "copyTmpTableToTable", ex);
			try {
				conn.rollback();
			} catch(SQLException ex2) {
				LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "copyTmpTableToTable", ex2);
			}
		} finally {
			closeSQL("copyTmpTableToTable", null, ps);
			tableDB.closeConnection(conn, false, null);
		}
		return result;
	}
    /**
     * Example with table id 7: includeTID true gives INSERT INTO to
     * (tid,sid,validFrom,validTo,createTime,used) SELECT 7,sid,validFrom,validTo,createTime,used
     * FROM from. With false, tid is left out of both lists and WHERE tid=7 is appended.
     */
    private String copySnapshotsInTempTableStatement(String tableFrom, String tableTo, boolean includeTID) {
        StringBuilder sb = new StringBuilder(120);
        sb.append("INSERT INTO ").append(tableTo).append(" (");
        if(includeTID)
            sb.append("tid,");
        sb.append("sid,validFrom,validTo,createTime,used) SELECT ");
        if(includeTID)
            sb.append(tableDB.getTableID()).append(',');
        sb.append("sid,validFrom,validTo,createTime,used FROM ").append(tableFrom);
        // The tid filter belongs only in the direction from the shared table, since the source
        // then holds every tid's rows.
        if(!includeTID)
            sb.append(" WHERE tid=").append(tableDB.getTableID());
        return sb.toString();
    }
	/**
	 * Returns true only if the DROP ran without error.
	 */
	@Override protected boolean deleteTmpTable() {
		boolean result = false;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = tableDB.createConnection(true, false, null);
			stmt = conn.createStatement();
			stmt.executeUpdate("DROP TABLE " + this.getTmpTableName());
			result = true;
		} catch(SQLException ex) {
			LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "deleteTmpTable", ex);
		} finally {
			closeSQL("deleteTmpTable", null, stmt);
			tableDB.closeConnection(conn, false, null);
		}
		return result;
	}
	/**
	 * Uses the caller's connection and leaves it open, so the delete joins the caller's
	 * transaction.
	 */
	private void clearOldData(Connection conn) {
		PreparedStatement pstmt = null;
		try {
			StringBuilder sql = new StringBuilder("DELETE FROM ");
			sql.append(FSTableManagerDB.SNAPSHOT_TABLE_NAME)
					.append(" WHERE tid=").append(tableDB.getTableID());
			pstmt = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
			// It removes every shared row for this tid, not only the sids present in the working
			// table, so the later copy replaces the tid's full set.
			pstmt.executeUpdate();
		} catch (SQLException ex) {
			LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), "clearOldData", ex);
		} finally {
			closeSQL("clearOldData", null, pstmt);
		}
	}
	/**
	 * Closes the result set before its statement, and each close has its own try, so a failure
	 * closing one still lets the other close; null arguments are skipped.
	 */
	private void closeSQL(String mname, ResultSet rs, Statement statement) {
		if(rs != null) {
			try {
				rs.close();
			} catch (SQLException ex) {
				LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), mname, ex);
			}
		}
		if(statement != null) {
			try {
				statement.close();
			} catch (SQLException ex) {
				LOGGER.throwing(FSSnapshotsTableViewDB.class.getName(), mname, ex);
			}
		}
	}
}
