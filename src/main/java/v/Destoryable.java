/*
 * Declares one no-argument destory teardown call that implementers supply.
 */
package v;

public interface Destoryable {
    void destory();
}
