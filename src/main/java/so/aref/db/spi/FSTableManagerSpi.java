/*
 * Tables are found by name, and the FSTableSpi that create or get returns is the handle remove
 * takes; after remove, get gives null for that name.
 */
package so.aref.db.spi;

import so.aref.TableDef;

/**
 * Creates, finds and removes the stored tables.
 */
public interface FSTableManagerSpi {

    /**
     * Returns the table of that name, made if it is new; null when one exists with another
     * definition or a new one cannot be made.
     */
    FSTableSpi create(String tableName, TableDef tableDef);

    /**
     * Returns null when no table has that name.
     */
    FSTableSpi get(String tableName);

    void remove(FSTableSpi table);
}
