/*
 * Copies one stored row into a caller-supplied Row by selecting the table definition's columns for
 * a given rowID. The select is limited to this loader's sid when the table is historized. The row
 * count comes from the FSIndex the loader was built with, and each load opens and releases its own
 * read-only connection.
 */
package so.aref.dbfs;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

import so.aref.Row;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;

public class FSLoaderDB implements FSLoader
{

	private final static Logger LOGGER = Logger.getLogger(FSLoaderDB.class.getName());

	private final FSIndex indexDB;
	private final FSTableDB tableDB;
	private final int sid;

	public FSLoaderDB(FSTableDB tableDB, FSIndex indexDB, int sid)
	{
		this.indexDB = indexDB;
		this.tableDB = tableDB;
		this.sid = sid;
	}

	public FSIndex getIndex()
	{
		return indexDB;
	}

	public int getRowCount()
	{
		return indexDB.getRowCount();
	}

	public boolean loadRow(int pos, Row row)
	{
		boolean result = false;
		boolean readOnly = true;
		Connection conn = tableDB.createConnection(true, readOnly, tableDB.getDBTableName());
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			StringBuilder sql = new StringBuilder("SELECT ");
			sql.append(TableDefDB.getColumnNamesList(tableDB.getTableDef()));
			sql.append(" FROM ");
			sql.append(tableDB.getDBTableName());
			// pos is matched against the rowID column directly, not used as an ordinal.
			sql.append(" WHERE rowID=").append(pos);
			if(tableDB.isHistorized()) {
				sql.append(" AND sid=").append(sid);
			}
			rs = stmt.executeQuery(sql.toString());

			if (rs.next())
			{
				// JDBC columns are numbered from 1 while Row slots start at 0, so column i goes
				// into slot i-1.
				final int columnCount = tableDB.getTableDef().getColumnCount();
				for(int i = 1; i <= columnCount; i++) {
					row.set(i - 1, rs.getObject(i));
				}
				result = true;
			}
		}
		catch (SQLException ex)
		{
			LOGGER.throwing(FSLoaderDB.class.getName(), "loadRow", ex);
		}
		finally
		{
			closeSQL("loadRow", rs, stmt);
			tableDB.closeConnection(conn, readOnly, tableDB.getDBTableName());
		}
		// False when no row has that id or when an SQL error was logged.
		return result;
	}

	/**
	 * Closes the result set and statement separately so one failure does not skip the other;
	 * errors are only logged.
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
				LOGGER.throwing(FSLoaderDB.class.getName(), mname, ex);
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
				LOGGER.throwing(FSLoaderDB.class.getName(), mname, ex);
			}
		}
	}
}
