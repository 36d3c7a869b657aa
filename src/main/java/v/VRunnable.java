/*
 * Extends Runnable with a callback that is handed a Throwable.
 */
package v;

public interface VRunnable extends Runnable {
    /**
     * 任务抛出的异常
     */
    void cause(Throwable e);
}
