/*
 * Declares one no-argument release call that implementers supply.
 */
package v;

public interface Releasable {
    void release();
}
