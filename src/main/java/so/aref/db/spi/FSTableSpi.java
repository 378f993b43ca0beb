/*
 * Describes one table by its database name, definition, timestamp and hash. writeTableInfo records
 * these and makes the table, and callers here call it after create and before getTableView,
 * casting the view according to the historized flag.
 */
package so.aref.db.spi;

import java.util.Date;

import so.aref.TableDef;

/**
 * One stored table and its view.
 */
public interface FSTableSpi {

    String getDBTableName();

    boolean isHistorized();

    TableDef getTableDef();

    FSTableManagerSpi getTableManagerDB();

    Date getTimestamp();

    /**
     * A FSSnapshotsTableViewSpi for a historized table, else a FSDataTableViewSpi; null when
     * writeTableInfo could not make the table.
     */
    FSTableViewSpi getTableView();

    byte[] getHash();

    boolean nativeSearch();

    void setTableDef(Date timestamp, TableDef tableDef);

    void writeTableInfo(boolean historized, TableDef tableDef, Date timestamp, byte[] hash);

    void deleteTable();
}
