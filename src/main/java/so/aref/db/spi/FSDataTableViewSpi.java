/*
 * Serves both a plain table and one snapshot of a historized table. Reads go through sortBy, then
 * loader, then loadRow for each row id, and every edit method reports success as a boolean.
 */
package so.aref.db.spi;

import java.util.Date;

import so.aref.TableRow;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;

/**
 * The rows of a table: read through an index and a loader, edited inside a transaction.
 */
public interface FSDataTableViewSpi extends FSTableViewSpi {

    int getRowCount();

    Date getTimestamp();

    void updateTimestamp(Date timestamp);

    /**
     * Column -1 keeps the table's order.
     */
    FSIndex sortBy(int sortedColumn);

    FSLoader loader(FSIndex index);

    boolean insertRow(TableRow row);

    boolean updateRow(TableRow row, int index);

    boolean deleteRow(TableRow row, int index);

    boolean deleteAll();
}
