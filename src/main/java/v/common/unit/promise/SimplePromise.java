/*
 * One-shot promise that settles once, either succeeding with a value or failing with a throwable.
 * Settling wakes threads blocked in sync and then runs the callbacks registered through
 * VAbsPromise. Any succ or fail after the first is ignored.
 */
package v.common.unit.promise;

public final class SimplePromise<T> extends VAbsPromise<SimplePromise<T>> {
    private static final byte WAIT=0;
    private static final byte SUCC=1;
    private static final byte FAIL=2;
    
    private volatile byte status=WAIT;
    private T hr;
    private Throwable error;
    
    public SimplePromise(){}
    public SimplePromise(PromiseCallback<SimplePromise<T>>...callbacks) {
        super(callbacks);
    }

    public final void succ() {
        succ(null);
    }

    public final void succ(T hr) {
        finish(hr,null,SUCC);
    }

    public final void fail() {
        fail(null);
    }

    public final void fail(Throwable e) {
        finish(null,e,FAIL);
    }

    /**
     * The check is repeated under the lock so only the first call records its result. Callbacks
     * run outside the lock, so a slow callback does not hold up waiting threads.
     */
    private final void finish(T hr,Throwable e,byte st) {
        if(isFinish()) {
            return;
        }

        synchronized (this) {
            if(isFinish()) {
                return;
            }

            error=e;
            this.hr=hr;
            status=st;
            _notifyAll();
        }

        callback();
    }

    public final T hr() {
        return hr;
    }

    public final Throwable error() {
        return error;
    }

    @Override
    public final boolean isFinish() {
        // WAIT is zero, so either SUCC or FAIL counts as finished.
        return status>0;
    }

    public final boolean isSucc() {
        return status==SUCC;
    }

}
