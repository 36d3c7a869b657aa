/*
 * Contract for a self-typed promise: blocking waits, a finished check and completion callbacks.
 */
package v.common.unit.promise;

public interface VPromise<T extends VPromise<?>>{

    T sync() throws InterruptedException;

    T sync(long time) throws InterruptedException;

    boolean isFinish();

    T addCallback(PromiseCallback<T> callback);

}
