/*
 * Answers position questions about one column's sort order by running SQL against the table held
 * by an FSTableDB. It can give the row id at a position, or the position of the first row at or
 * above a value or the last row at or below it. Positions come from COUNT queries rather than from
 * scanning rows. When the table is historized, every query is limited to this index's sid. A
 * sortedColumn of -1 means no ordering, and the value searches then refuse to run.
 */
package so.aref.dbfs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import so.aref.db.FSIndex;

public class FSIndexDB implements FSIndex
{

	private static final String S_AND_SID = " AND sid=";
	private final static Logger LOGGER = Logger.getLogger(FSIndexDB.class.getName());
	private final static String S_SELECT_COUNT_FROM = "SELECT count(*) FROM ";
	private final static String S_WHERE = " WHERE ";

	private final int sortedColumn;
	private final String sortedColumnName;
	private final FSTableDB tableDB;
	private final int sid;

	public FSIndexDB(FSTableDB tableDB, int columnIndex, int sid)
	{
		sortedColumn = columnIndex;
		this.tableDB = tableDB;
		this.sid = sid;
		// Only a real column index is looked up; -1 leaves the name null, and getRowId then adds
		// no ORDER BY.
		sortedColumnName = sortedColumn != -1 ? tableDB.getTableDef().getColumnName(sortedColumn) : null;
	}

	public int getSortedColumn()
	{
		return sortedColumn;
	}

	public String getSortedColumnName()
	{
		return sortedColumnName;
	}

	public int getSid()
	{
		return sid;
	}

	@Override
	public int getRowCount()
	{
		return tableDB.getRowCount(sid);
	}

	public int getRowId(int pos)
	{
		int result = -1;
		boolean readOnly = true;
		// Each call opens its own read-only connection, and the finally block returns it even when
		// a query fails.
		Connection conn = tableDB.createConnection(true, readOnly, tableDB.getDBTableName());
		ResultSet rs = null;
		Statement stmt = null;
		try
		{
			// Scrollable so the cursor can be moved forward pos rows in one step.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			StringBuilder sql = new StringBuilder("SELECT rowID FROM ");
			sql.append(tableDB.getDBTableName());
			if (tableDB.isHistorized()) {
				sql.append(S_WHERE).append("sid=").append(sid);
			}
			if (sortedColumn != -1) {
				sql.append(" ORDER BY ").append(sortedColumnName);
			}
			rs = stmt.executeQuery(sql.toString());
			// From before the first row, moving pos rows and then calling next reads the row at
			// zero-based pos; for example, pos 0 reads the first row. If no row follows, -1 is
			// returned.
			rs.relative(pos);
			if (rs.next()) {
				result = rs.getInt(1);
			}
		}
		catch (SQLException ex)
		{
			LOGGER.throwing(FSIndexDB.class.getName(), "getRowId", ex);
		}
		finally
		{
			closeSQL("getRowId", rs, stmt);
			tableDB.closeConnection(conn, readOnly, tableDB.getDBTableName());
		}
		return result;
	}

	public int indexOf(Object value)
	{
		return firstIndexOf(value, true);
	}

	/**
	 * Gives the position of the first row whose value is not below value, as the count of rows
	 * strictly less than it; for sorted values 1,3,3,5 and value 3 the count is 1. With
	 * checkMatches, a value that no row equals gives -1.
	 */
	private int firstIndexOf(Object value, boolean checkMatches)
	{
		if(sortedColumn == -1) {
			throw new IllegalStateException("Cannot invoke firstIndexOf of sortedColumn -1");
		}
		int result = -1;
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean readOnly = true;
		Connection conn = tableDB.createConnection(true, readOnly, tableDB.getDBTableName());
		try
		{
			StringBuilder sql = null;
			if(checkMatches) {
				sql = new StringBuilder(S_SELECT_COUNT_FROM);
				sql.append(tableDB.getDBTableName());
				sql.append(S_WHERE).append(sortedColumnName).append("=?");
				if(tableDB.isHistorized()) {
					sql.append(S_AND_SID).append(sid);
				}
				ps = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setObject(1, value);
				rs = ps.executeQuery();
				if(rs.next()) {
					result = rs.getInt(1);
				}
				// Closed and nulled so the second query can reuse the variables and the finally
				// block closes only what is still open.
				rs.close();
				rs = null;
				ps.close();
				ps = null;
				// Returning here still runs the finally block, which releases the connection.
				if(result == 0) {
					return -1;
				}
			}
			sql = new StringBuilder(S_SELECT_COUNT_FROM);
			sql.append(tableDB.getDBTableName());
			sql.append(S_WHERE).append(sortedColumnName).append("<?");
			if(tableDB.isHistorized()) {
				sql.append(S_AND_SID).append(sid);
			}
			ps = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ps.setObject(1, value);
			rs = ps.executeQuery();
			if(rs.next()) {
				result = rs.getInt(1);
			}
		}
		catch (SQLException ex)
		{
			LOGGER.throwing(FSIndexDB.class.getName(), "firstIndexOf", ex);
		}
		finally
		{
			closeSQL("firstIndexOf", rs, ps);
			tableDB.closeConnection(conn, readOnly, tableDB.getDBTableName());
		}
		return result;
	}

	public int findGE(Object value)
	{
		if (tableDB.nativeSearch())
		{
			// Without a match check the result is an insertion point; a value above every row
			// gives the row count, such as 4 for 1,3,3,5 and value 9.
			return firstIndexOf(value, false);
		}
		return -1; // request not supported
	}

	public int findLE(Object value)
	{
		return lastIndexOf(value, false);
	}

	/**
	 * Gives the position of the last row whose value is not above value, computed as row count
	 * minus rows strictly greater, minus one. For 1,3,3,5 and value 3 that is 4-1-1 = 2; value 0
	 * gives 4-4-1 = -1.
	 */
	private int lastIndexOf(Object value, boolean checkMatches)
	{
		if(sortedColumn == -1) {
			throw new IllegalStateException("Cannot invoke lastIndexOf of sortedColumn -1");
		}
		int result = -1;
		boolean readOnly = true;
		Connection conn = tableDB.createConnection(true, readOnly, tableDB.getDBTableName());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			StringBuilder sql = null;
			if(checkMatches) {
				sql = new StringBuilder(S_SELECT_COUNT_FROM);
				sql.append(tableDB.getDBTableName());
				sql.append(S_WHERE).append(sortedColumnName).append("=?");
				if(tableDB.isHistorized()) {
					sql.append(S_AND_SID).append(sid);
				}
				ps = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				ps.setObject(1, value);
				rs = ps.executeQuery();
				if(rs.next()) {
					result = rs.getInt(1);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
				if(result == 0) {
					return -1;
				}
			}
			// The total comes from getRowCount, which filters by the same sid, so both counts
			// cover the same rows.
			int rowsCount = getRowCount();
			sql = new StringBuilder(S_SELECT_COUNT_FROM);
			sql.append(tableDB.getDBTableName());
			sql.append(S_WHERE).append(sortedColumnName).append(">?");
			if(tableDB.isHistorized()) {
				sql.append(S_AND_SID).append(sid);
			}
			ps = conn.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			ps.setObject(1, value);
			rs = ps.executeQuery();
			if(rs.next()) {
				result = rs.getInt(1);
			}
			return rowsCount - result - 1;
		}
		catch (SQLException ex)
		{
			LOGGER.throwing(FSIndexDB.class.getName(), "lastIndexOf", ex);
		}
		finally
		{
			closeSQL("lastIndexOf", rs, ps);
			tableDB.closeConnection(conn, readOnly, tableDB.getDBTableName());
		}
		// Reached only when a query throws, since the try block returns its own result.
		return -1;
	}

	/**
	 * Each resource is closed in its own try so a failure on the result set still lets the
	 * statement close; failures are only logged under the caller's method name.
	 */
	private void closeSQL(String mname, ResultSet rs, Statement statement)
	{
		if (rs != null)
		{
			try
			{
				rs.close();
			}
			catch (SQLException ex)
			{
				LOGGER.throwing(FSIndexDB.class.getName(), mname, ex);
			}
		}
		if (statement != null)
		{
			try
			{
				statement.close();
			}
			catch (SQLException ex)
			{
				LOGGER.throwing(FSIndexDB.class.getName(), mname, ex);
			}
		}
	}
}
