/*
 * Read-only contract; AbstractTableDef compares, hashes and writes definitions only through these
 * methods, and TableRow sizes its values from getColumnCount.
 */
package so.aref;

/**
 * Definition of a table: its columns, their types and which of them form the key.
 */
public interface TableDef {

    int getColumnCount();

    String getColumnName(int column);

    /**
     * Returns the type code of the column, as TableDefDB.typeToString maps it (2 is INTEGER, 14
     * is VARCHAR, ...).
     */
    int getColumnType(int column);

    /**
     * The first getKeysCount columns form the key.
     */
    int getKeysCount();

    boolean isHistorized();

    boolean isSortable(int column);

    int getDIType();
}
