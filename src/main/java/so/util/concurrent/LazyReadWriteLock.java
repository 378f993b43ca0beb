/*
 * Locks are never removed from the map, so it grows with each distinct key; keys need stable
 * equals and hashCode.
 */
package so.util.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One reader/writer lock per key, made on first use and kept afterwards. The locks are reentrant,
 * so a thread that holds a read lock may take it again.
 */
public class LazyReadWriteLock<K> {
    private final Map<K, ReentrantReadWriteLock> locks = new ConcurrentHashMap<K, ReentrantReadWriteLock>();

    private ReentrantReadWriteLock getLock(K key) {
        // computeIfAbsent is atomic on the concurrent map, so threads that ask for a new key at
        // the same time share one lock; a null key throws NullPointerException.
        return locks.computeIfAbsent(key, k -> new ReentrantReadWriteLock());
    }

    public void lockRead(K key) {
        getLock(key).readLock().lock();
    }

    public void unlockRead(K key) {
        getLock(key).readLock().unlock();
    }

    /**
     * A thread that holds only the read lock of a key blocks forever here, because a reentrant
     * read lock cannot be upgraded.
     */
    public void lockWrite(K key) {
        getLock(key).writeLock().lock();
    }

    /**
     * Each unlock must follow a lock of the same kind on the same key in the same thread, or it
     * throws IllegalMonitorStateException.
     */
    public void unlockWrite(K key) {
        getLock(key).writeLock().unlock();
    }
}
