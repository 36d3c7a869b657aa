/*
 * Declares two state queries: whether an object is initialized and whether it is destroyed.
 */
package v;

public interface VObject {
    boolean isInit();

    boolean isDestory();
}
