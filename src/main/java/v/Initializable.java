/*
 * Declares one no-argument init call that implementers supply.
 */
package v;

public interface Initializable {
    void init();
}
