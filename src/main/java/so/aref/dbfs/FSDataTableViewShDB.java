/*
 * Restricts the table view to the rows of one sid: copies into the working table take only rows
 * with that sid, clearOldData deletes only that sid's rows, the write-back stores the fixed sid
 * value in the sid column, and row counts, indexes and loaders are built for that sid.
 */
package so.aref.dbfs;

import so.aref.TableDef;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;

public class FSDataTableViewShDB extends FSDataTableViewDB {

    /**
     * Fixed at construction; every SQL fragment and index built by this view uses it.
     */
    private final int sid;

    FSDataTableViewShDB(FSTableDB tableDB, int id) {
        super(tableDB);
        this.sid = id;
    }

    @Override
    protected String createSIDWhere(boolean directInclude) {
        // directInclude true gives the literal, for example sid=7; false gives sid=? for a caller
        // to bind.
        StringBuilder sb = new StringBuilder(7);
        sb.append("sid=");
        if (directInclude) {
            sb.append(sid);
        } else {
            sb.append('?');
        }
        return sb.toString();
    }

    @Override
    protected String createWhereCause(String tableFrom,
            TableDef tableDef, boolean restrictRowID, boolean toTemp) {
        String rval = super.createWhereCause(tableFrom, tableDef, restrictRowID, toTemp);
        // Only copies into the working table read the main table, so only they need the sid
        // filter; with no rowID filter this yields " sid = 7".
        if (toTemp) {
            StringBuilder sb = new StringBuilder(rval);
            if (rval.length() > 0) {
                sb.append(" AND");
            }
            sb.append(" sid = ").append(sid);
            rval = sb.toString();
        }
        return rval;
    }

    @Override
    protected String createSIDSelect(boolean directInclude) {
        // The literal value is inserted as the sid of each row copied back; otherwise the column
        // name sid is selected.
        return directInclude ? Integer.toString(sid) : "sid";
    }

    @Override
    public int getRowCount() {
        return tableDB.getRowCount(sid);
    }

    @Override
    public FSIndex sortBy(int sortedColumn) {
        return new FSIndexDB(tableDB, sortedColumn, sid);
    }

    @Override
    public FSLoader loader(FSIndex index) {
        return new FSLoaderDB(tableDB, index, sid);
    }
}
