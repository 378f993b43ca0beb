/*
 * Gives each table name its own read/write lock; each enter call must be matched by the leave call
 * of the same kind and table name.
 */
package so.aref.dbfs;

import so.util.concurrent.LazyReadWriteLock;

public class Mutex {
    private final LazyReadWriteLock<String> lock = new LazyReadWriteLock<>();

    public void enterReader(String tableName) {
        lock.lockRead(tableName);
    }

    public void leaveReader(String tableName) {
        lock.unlockRead(tableName);
    }

    public void enterWriter(String tableName) {
        lock.lockWrite(tableName);
    }

    public void leaveWriter(String tableName) {
        lock.unlockWrite(tableName);
    }
}
