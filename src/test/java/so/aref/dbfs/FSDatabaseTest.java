/*
 * Checks that HSQLManager makes a working table manager only for a URL it handles, and that it
 * ignores blank property keys.
 */
package so.aref.dbfs;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import so.aref.dbfs.hsql.HSQLManager;

class FSDatabaseTest {

    @Test
    void createTableManagerNeedsAManagerForTheURL() {
        HSQLManager database = new HSQLManager();
        FSTableManagerDB manager = database.createTableManager(Store.url("lookup"));
        assertNotNull(manager.create("ORDERS", Store.orders(false)));
        // A URL of another database kind gives null rather than an exception.
        assertNull(database.createTableManager("jdbc:postgresql://localhost/z"));
    }

    @Test
    void emptyPropertyKeysAreIgnored() {
        HSQLManager database = new HSQLManager();
        database.addProperty("", "x");
        database.addProperty(null, "x");
        // Empty and null keys are both dropped, so prop stays null.
        assertNull(database.prop);
    }
}
