package so.aref.dbfs;

import java.util.Date;

import so.aref.DateInterval;
import so.aref.db.AbstractSnapshot;

/**
 * Snapshot carrying two independent dates: the database table's timestamp and the time it was last
 * used. Both stay null until set.
 */
public class SnapshotDB extends AbstractSnapshot {
    private Date usedTime;

    private Date timestamp;

    /**
     *
     * @param id       the snapshot id
     * @param interval the date interval
     */
    public SnapshotDB(int id, DateInterval interval) {
        super(id, interval);
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the timestamp of the snapshot table in the database
     * @return
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the timestamp the snapshot was used last.
     *
     * @return
     */
    public Date getUsedTime() {
        return usedTime;
    }

    /**
     * Sets the used timestamp to the current time
     */
    public void markUsed() {
        // Uses the current system time; setUsedTime is the way to restore a stored value.
        usedTime = new Date();
    }

    public void setUsedTime(Date usedTime) {
        this.usedTime = usedTime;
    }

}
