/*
 * Checks that Mutex locks by table name. While the main thread holds a reader lock on ORDERS, a
 * second ORDERS reader and an ITEMS writer both finish at once. An ORDERS writer waits until that
 * last reader leaves.
 */
package so.aref.dbfs;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class MutexTest {

    @Test
    void readersShareATableAndAWriterWaitsForThemOnly() throws Exception {
        Mutex mutex = new Mutex();
        // Two threads are needed because the blocked ORDERS writer must wait on one thread while
        // the main thread still holds and then releases its reader lock.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            mutex.enterReader("ORDERS");
            pool.submit(() -> {
                mutex.enterReader("ORDERS");
                mutex.leaveReader("ORDERS");
            }).get(5, TimeUnit.SECONDS);
            pool.submit(() -> {
                mutex.enterWriter("ITEMS");
                mutex.leaveWriter("ITEMS");
            }).get(5, TimeUnit.SECONDS);
            Future<?> writer = pool.submit(() -> {
                mutex.enterWriter("ORDERS");
                mutex.leaveWriter("ORDERS");
            });
            // The 300 ms timeout shows the writer is still blocked by the main thread's ORDERS
            // reader. The 5 second wait below shows that releasing that reader alone lets the
            // writer through.
            assertThrows(TimeoutException.class, () -> writer.get(300, TimeUnit.MILLISECONDS));
            mutex.leaveReader("ORDERS");
            writer.get(5, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
        }
    }
}
