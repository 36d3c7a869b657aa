/*
 * VFuture that runs a Runnable and then returns a fixed result value. Its hashCode is the
 * Runnable's, so hash-based routing treats it exactly like the wrapped Runnable.
 */
package v.common.unit.thread;

import v.common.unit.promise.PromiseCallback;

public final class VFutureRunner<T> extends VFuture<T>{
    private final Runnable run;
	private final T callResult;
    
    public VFutureRunner(Runnable run,T callResult) {
        this.run=run;
        this.callResult=callResult;
    }

    @SuppressWarnings({"unchecked","rawtypes"})
	public VFutureRunner(Runnable run,T callResult,PromiseCallback<VFuture<T>>...cbs) {
        super(cbs);
        this.run=run;
        this.callResult=callResult;
    }
    
    @Override
    protected T call() throws Throwable {
    	run.run();
    	return callResult;
    }
    
	@Override
	public int hashCode() {
		return run.hashCode();
	}
    
}
