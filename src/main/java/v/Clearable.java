/*
 * Declares one no-argument clear operation that implementers supply.
 */
package v;

public interface Clearable {
    void clear();
}
