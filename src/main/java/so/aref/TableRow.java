/*
 * Stores values in an array sized once from the definition; values are not checked against the
 * column types.
 */
package so.aref;

/**
 * A row of one table definition, with one value for each of its columns.
 */
public class TableRow implements Row {
    private final TableDef tableDef;
    private final Object[] values;

    public TableRow(TableDef tableDef) {
        this.tableDef = tableDef;
        // An index outside 0 to getColumnCount()-1 makes get or set throw
        // ArrayIndexOutOfBoundsException.
        this.values = new Object[tableDef.getColumnCount()];
    }

    public TableDef getTableDef() {
        return tableDef;
    }

    public Object get(int column) {
        return values[column];
    }

    @Override
    public void set(int column, Object value) {
        values[column] = value;
    }
}
