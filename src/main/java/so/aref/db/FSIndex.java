/*
 * Obtained from FSDataTableViewSpi.sortBy and passed to FSDataTableViewSpi.loader; loadRow takes
 * row ids, not positions, so callers map each position through getRowId first.
 */
package so.aref.db;

/**
 * The rows of a table in the order of one column. Positions start at 0.
 */
public interface FSIndex {

    int getRowCount();

    /**
     * Returns the row id at position pos, or -1 past the end.
     */
    int getRowId(int pos);

    /**
     * Returns the position of the first row equal to value, or -1 when no row is.
     */
    int indexOf(Object value);

    /**
     * Returns the position of the first row not less than value.
     */
    int findGE(Object value);

    /**
     * Returns the position of the last row not greater than value.
     */
    int findLE(Object value);
}
