/*
 * Write-only row contract, so FSLoader.loadRow can fill any Row implementation.
 */
package so.aref;

/**
 * A row whose values are set by column index, starting at 0.
 */
public interface Row {

    void set(int column, Object value);
}
