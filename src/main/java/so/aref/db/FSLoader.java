/*
 * Made from one index by FSDataTableViewSpi.loader; callers pass it row ids taken from that index.
 */
package so.aref.db;

import so.aref.Row;

/**
 * Loads the rows of an index into Row objects.
 */
public interface FSLoader {

    FSIndex getIndex();

    int getRowCount();

    /**
     * Fills row with the values of the row whose id is rowId; false when there is none.
     */
    boolean loadRow(int rowId, Row row);
}
