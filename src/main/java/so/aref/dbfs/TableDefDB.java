/*
 * Wraps an AbstractTableDef and passes its column queries on to it, while its setters do nothing,
 * so the wrapped definition cannot be changed through this class. Static helpers translate JDBC
 * type constants into the module's small integer type codes, turn those codes into SQL type names
 * for table creation, and build a comma-separated column list.
 */
package so.aref.dbfs;

import java.sql.Types;
import java.util.BitSet;

import so.aref.AbstractTableDef;
import so.aref.TableDef;

public class TableDefDB extends AbstractTableDef {
    /**
     * Every getter reads from this wrapped definition; it is set once by the constructor, and with
     * a null argument each getter throws NullPointerException.
     */
    AbstractTableDef instance = null;

    public TableDefDB(AbstractTableDef tableDef) {
        instance = tableDef;
    }

    /**
     * Returns true if the column is sortable
     * @param column
     * @return
     */
    @Override
    public boolean isSortable(int column) {
       return instance.isSortable(column);
    }


    /**
     * Returns the column name
     *
     * @param column
     * @return
     */
    @Override
    public String getColumnName(int column) {
       return instance.getColumnName(column);
    }

    /**
     * Converts the type to a string that can be used in table creation statements.
     *
     * @param type
     * @return
     */
    public static String typeToString(int type) {
        String result = null;
        // Example: code 14 gives "VARCHAR"; any code without a case, including 6 and the -1 from
        // convertFromSQLType, gives "OTHER".
        switch (type)
        {
        case 0:
            result = "TINYINT";
            break;
        case 1:
            result = "SMALLINT";
            break;
        case 2:
            result = "INTEGER";
            break;
        case 3:
            result = "BIGINT";
            break;
        case 4:
            result = "FLOAT";
            break;
        case 5:
            result = "DOUBLE";
            break;
        case 7:
            result = "DECIMAL";
            break;
        case 8:
            result = "BOOLEAN";
            break;
        case 9:
            result = "CHAR";
            break;
        case 10:
            result = "TIME";
            break;
        case 11:
            result = "DATE";
            break;
        case 12:
            result = "TIMESTAMP";
            break;
        case 13:
            result = "VARBINARY";
            break;
        case 14:
            result = "VARCHAR";
            break;
        default:
            result = "OTHER";
            break;
        }

        return result;
    }

    /**
     * Maps a java.sql.Types constant to the code that typeToString accepts, so
     * typeToString(convertFromSQLType(Types.DATE)) yields "DATE" by way of code 11; unlisted JDBC
     * types return -1.
     */
    public static int convertFromSQLType(final int type) {
        int result = -1;

        switch (type) {
        case Types.BOOLEAN:
            result = 8;
            break;
        case Types.TINYINT:
            result = 0;
            break;
        case Types.SMALLINT:
            result = 1;
            break;
        case Types.INTEGER:
            result = 2;
            break;
        case Types.BIGINT:
            result = 3;
            break;
        case Types.FLOAT:
            result = 4;
            break;
        case Types.DOUBLE:
            result = 5;
            break;
        case Types.DECIMAL:
            result = 7;
            break;
        case Types.CHAR:
            result = 9;
            break;
        case Types.DATE:
            result = 11;
            break;
        case Types.TIME:
            result = 10;
            break;
        case Types.TIMESTAMP:
            result = 12;
            break;
        case Types.VARCHAR:
            result = 14;
            break;
        case Types.VARBINARY:
            result = 13;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * Names are joined with commas and no spaces, so columns id and name give "id,name", and zero
     * columns give an empty string; bFirst keeps a comma from being written before the first name.
     */
    public static String getColumnNamesList(TableDef tableDef) {
        StringBuilder sql = new StringBuilder();
        boolean bFirst = true;
        for (int i = 0; i < tableDef.getColumnCount(); ++i) {
            if (bFirst) {
                bFirst = false;
            } else {
                sql.append(',');
            }
            sql.append(tableDef.getColumnName(i));
        }
        return sql.toString();
    }


    protected void setSortables(BitSet sortables) {
        // does nothing
    }

    /**
     * Returns null rather than a BitSet; sortability is answered by isSortable through the wrapped
     * definition instead.
     */
    protected BitSet getSortables() {
        return null;
    }

    protected void setColumnName(int index, String value) {
        // does nothing
    }

    protected void setDIType(int diType) {
        // does nothing
    }

    @Override
    public int getColumnCount() {
        return instance.getColumnCount();
    }

    @Override
    public int getColumnType(int column) {
        return instance.getColumnType(column);
    }

    @Override
    public int getKeysCount() {
        return instance.getKeysCount();
    }

    @Override
    public boolean isHistorized() {
        return instance.isHistorized();
    }

    @Override
    public int getDIType() {
        return instance.getDIType();
    }
}
