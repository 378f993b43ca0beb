/*
 * Keeps a table definition in parallel arrays of column names and types, plus a key count, a
 * historized flag, optional sortable bits and a DI type. Subclasses set columns through the
 * protected constructor or the protected setters, while getInstance builds an anonymous subclass
 * and fills its fields in exactly the order writeObject wrote them. equals and hashCode work only
 * through the TableDef accessors, so a definition read back from bytes compares equal to the one
 * that was written.
 */
package so.aref;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.BitSet;
import java.util.Objects;

/**
 * Holds a table definition. A subclass gives its columns through the protected constructor;
 * writeObject and getInstance turn a definition into bytes and back. Two definitions are equal when
 * their content is.
 */
public abstract class AbstractTableDef implements TableDef {
    /**
     * Empty arrays let the no-argument constructor give a zero-column definition rather than null
     * arrays.
     */
    private String[] columnNames = new String[0];
    private int[] columnTypes = new int[0];
    private int keysCount;
    private boolean historized;
    /**
     * Null unless set, and then isSortable is false for every column.
     */
    private BitSet sortables;
    /**
     * Zero unless setDIType or getInstance sets it.
     */
    private int diType;

    /**
     * Used by getInstance's anonymous subclass, which then fills the fields directly.
     */
    protected AbstractTableDef() {
    }

    /**
     * The first keysCount columns form the key.
     */
    protected AbstractTableDef(String[] columnNames, int[] columnTypes, int keysCount, boolean historized) {
        // The arrays are cloned so later changes to the caller's arrays do not reach this
        // definition; getColumnCount counts names only, so the types array must be at least as
        // long.
        this.columnNames = columnNames.clone();
        this.columnTypes = columnTypes.clone();
        this.keysCount = keysCount;
        this.historized = historized;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public int getColumnType(int column) {
        return columnTypes[column];
    }

    @Override
    public int getKeysCount() {
        return keysCount;
    }

    @Override
    public boolean isHistorized() {
        return historized;
    }

    /**
     * A column is sortable when its bit is set; without a set of sortables none is.
     */
    @Override
    public boolean isSortable(int column) {
        return sortables != null && sortables.get(column);
    }

    @Override
    public int getDIType() {
        return diType;
    }

    protected void setSortables(BitSet sortables) {
        // Kept as given, not copied, so later changes to the BitSet change what isSortable
        // returns.
        this.sortables = sortables;
    }

    protected BitSet getSortables() {
        return sortables;
    }

    protected void setColumnName(int index, String value) {
        // Writes into this definition's own array, which the constructor cloned.
        columnNames[index] = value;
    }

    protected void setDIType(int diType) {
        this.diType = diType;
    }

    /**
     * Writes the definition through its read accessors, so a wrapper writes what it wraps.
     */
    public byte[] writeObject() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // Layout: column count, then for each column its name in modified UTF-8, its type and
            // its sortable flag, then key count, historized flag and DI type.
            out.writeInt(getColumnCount());
            for (int i = 0; i < getColumnCount(); i++) {
                // writeUTF throws on a null name and on a name over 65535 encoded bytes; the
                // latter is an IOException and surfaces as UncheckedIOException.
                out.writeUTF(getColumnName(i));
                out.writeInt(getColumnType(i));
                out.writeBoolean(isSortable(i));
            }
            out.writeInt(getKeysCount());
            out.writeBoolean(isHistorized());
            out.writeInt(getDIType());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a definition written by writeObject. Returns null for null.
     */
    public static TableDef getInstance(byte[] buf) {
        if (buf == null) {
            return null;
        }
        AbstractTableDef tableDef = new AbstractTableDef() {
        };
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf))) {
            int count = in.readInt();
            tableDef.columnNames = new String[count];
            tableDef.columnTypes = new int[count];
            // Always made here, so a read-back definition answers isSortable from the stored
            // flags; a definition whose sortables were null writes all false and still compares
            // equal after the round trip.
            tableDef.sortables = new BitSet(count);
            for (int i = 0; i < count; i++) {
                tableDef.columnNames[i] = in.readUTF();
                tableDef.columnTypes[i] = in.readInt();
                tableDef.sortables.set(i, in.readBoolean());
            }
            tableDef.keysCount = in.readInt();
            tableDef.historized = in.readBoolean();
            tableDef.diType = in.readInt();
        } catch (IOException ex) {
            // A truncated or foreign buffer ends in EOFException or UTFDataFormatException and is
            // reported as IllegalArgumentException; bytes after the DI type are never read.
            throw new IllegalArgumentException("Not a table definition", ex);
        }
        return tableDef;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any TableDef qualifies, so this can equal another implementation that gives the same
        // accessor values.
        if (!(obj instanceof TableDef)) {
            return false;
        }
        TableDef other = (TableDef) obj;
        if (getColumnCount() != other.getColumnCount() || getKeysCount() != other.getKeysCount()
                || isHistorized() != other.isHistorized() || getDIType() != other.getDIType()) {
            return false;
        }
        for (int i = 0; i < getColumnCount(); i++) {
            // Objects.equals lets two null names match.
            if (!Objects.equals(getColumnName(i), other.getColumnName(i))
                    || getColumnType(i) != other.getColumnType(i)
                    || isSortable(i) != other.isSortable(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Sortable flags are left out, which still gives equal definitions equal hashes since
        // equals checks more than this. For Def: start from the hash of (3, 1, false, 0), then
        // fold in each column as 31 * result + hash(name, type).
        int result = Objects.hash(getColumnCount(), getKeysCount(), isHistorized(), getDIType());
        for (int i = 0; i < getColumnCount(); i++) {
            result = 31 * result + Objects.hash(getColumnName(i), getColumnType(i));
        }
        return result;
    }
}
