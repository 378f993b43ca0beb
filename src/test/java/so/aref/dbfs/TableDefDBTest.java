/*
 * Tests TableDefDB in two ways. The first checks that its static helpers turn JDBC type codes into
 * internal codes and back into the standard JDBC names. The second checks that a TableDefDB
 * wrapped around a Store definition reports the same names, keys, types and historized flag. It
 * also equals the wrapped definition and writes a form that AbstractTableDef.getInstance reads
 * back into an equal definition.
 */
package so.aref.dbfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.JDBCType;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import so.aref.AbstractTableDef;

class TableDefDBTest {

    @Test
    void typeCodesMapBothWays() {
        int[] types = {Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.FLOAT, Types.DOUBLE,
            Types.DECIMAL, Types.BOOLEAN, Types.CHAR, Types.TIME, Types.DATE, Types.TIMESTAMP, Types.VARBINARY,
            Types.VARCHAR};
        for (int type : types) {
            // Each code must survive the round trip. For example, Types.VARCHAR goes into
            // convertFromSQLType, and typeToString must then return "VARCHAR", the name JDBCType
            // gives that code.
            assertEquals(JDBCType.valueOf(type).getName(), TableDefDB.typeToString(TableDefDB.convertFromSQLType(type)));
        }
        // A JDBC type with no internal code, here BLOB, maps to -1. typeToString returns "OTHER"
        // both for that -1 and for internal codes such as 6 that it has no name for.
        assertEquals(-1, TableDefDB.convertFromSQLType(Types.BLOB));
        assertEquals("OTHER", TableDefDB.typeToString(-1));
        assertEquals("OTHER", TableDefDB.typeToString(6));
    }

    @Test
    void aWrapperAnswersFromTheWrappedDefinition() {
        Store.Def def = Store.orders(true);
        TableDefDB wrapper = new TableDefDB(def);
        assertEquals("ID,NAME,QTY", TableDefDB.getColumnNamesList(wrapper));
        // A definition built with no column names gives an empty string, not null.
        assertEquals("", TableDefDB.getColumnNamesList(new Store.Def(false)));
        assertEquals(1, wrapper.getKeysCount());
        assertEquals(14, wrapper.getColumnType(1));
        assertTrue(wrapper.isHistorized());
        assertEquals(def, wrapper);
        // The serialized form from writeObject is read back through AbstractTableDef.getInstance,
        // and the result must equal the original definition.
        assertEquals(def, AbstractTableDef.getInstance(wrapper.writeObject()));
    }
}
