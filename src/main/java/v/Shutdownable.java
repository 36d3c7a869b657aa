/*
 * Extends Destoryable with a second teardown call, destoryNow, for implementers.
 */
package v;

public interface Shutdownable extends Destoryable {
    void destoryNow();
}
