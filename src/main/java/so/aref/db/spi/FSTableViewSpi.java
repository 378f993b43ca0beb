/*
 * Base of both data and snapshot views; start and commit report success, while rollback returns
 * nothing.
 */
package so.aref.db.spi;

import so.aref.TableDef;

/**
 * A view whose edits are staged between startTransaction and commitTransaction or
 * rollbackTransaction.
 */
public interface FSTableViewSpi {

    boolean startTransaction();

    boolean commitTransaction();

    void rollbackTransaction();

    TableDef getTableDef();
}
