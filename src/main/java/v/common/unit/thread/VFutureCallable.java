/*
 * VFuture that gets its result by calling a Callable. Its hashCode is the Callable's, so VExecutor
 * routes it to the same worker as the Callable itself.
 */
package v.common.unit.thread;

import java.util.concurrent.Callable;

import v.common.unit.promise.PromiseCallback;

public final class VFutureCallable<T> extends VFuture<T>{
    private final Callable<T>task;
    
    public VFutureCallable(Callable<T>task) {
        this.task=task;
    }

    @SuppressWarnings({"unchecked","rawtypes"})
	public VFutureCallable(Callable<T>task,PromiseCallback<VFuture<T>>...cbs) {
        super(cbs);
        this.task=task;
    }
    
    @Override
    protected T call() throws Throwable {
        return task.call();
    }
    
	@Override
	public int hashCode() {
		return task.hashCode();
	}
    
}
