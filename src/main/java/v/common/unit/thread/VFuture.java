/*
 * Promise-backed Future whose run() executes the subclass's call() at most once and records its
 * result or throwable. Status moves from WAIT to RUNNING to DONE, or straight from WAIT to
 * CANCELLED. Each move compares the status under the monitor, and finishing wakes sync waiters and
 * fires callbacks through VAbsPromise. get waits through sync, then returns the value or throws
 * CancellationException or ExecutionException.
 */
package v.common.unit.thread;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.common.unit.promise.PromiseCallback;
import v.common.unit.promise.VAbsPromise;
import v.common.unit.promise.VPromise;

public abstract class VFuture<T> extends VAbsPromise<VFuture<T>> implements Runnable, Future<T>,VPromise<VFuture<T>> {
    private static final byte WAIT=0;
    private static final byte RUNNING=1;
    private static final byte DONE=2;
    private static final byte CANCELLED=3;

    private volatile byte status=WAIT;
    private T result;
    private Throwable error;
    private Thread exeThread;
    
    public VFuture() {
    }

	@SuppressWarnings({"unchecked","rawtypes"})
	public VFuture(PromiseCallback<VFuture<T>>...cbs) {
        super(cbs);
    }

    @Override
    public final void run() {
        // Only the thread that changes WAIT to RUNNING calls call(), so a cancelled future or a
        // second run does nothing.
        if(setRunning(Thread.currentThread())){
            T r=null;
            Throwable e=null;

            try {
                r=call();
            } catch(Throwable ex) {
                e=ex;
            }

            finish(r,e,RUNNING,DONE);
        }
    }

    private final boolean setRunning(Thread t){
        if(status==WAIT){
            synchronized(this){
                if(status==WAIT){
                    exeThread=t;
                    status=RUNNING;
                    return true;
                }
            }
        }

        return false;
    }

    protected abstract T call() throws Throwable;

    @Override
    public final boolean cancel(boolean mayInterruptIfRunning){
    	byte status=this.status;

    	// A running task is not cancelled; it may only be interrupted, and cancel reports false.
    	// The future later ends as DONE when call() returns.
    	if(status==RUNNING){
    		if(mayInterruptIfRunning){
	        	Thread t=exeThread;
	        	if(t!=null){
	        		t.interrupt();
	        	}
        	}

			return false;
    	}
    	
        // This succeeds only from WAIT. A DONE or already CANCELLED future is left unchanged, and
        // cancel returns false.
        return finish(null,null,WAIT,CANCELLED);
    }
    
    private boolean finish(T result,Throwable error,byte expected,byte finalStatus){
    	if(status!=expected){
    		return false;
    	}
    	
    	synchronized(this){
        	if(status!=expected){
        		return false;
        	}

        	this.result=result;
            this.error=error;
            status=finalStatus;
            _notifyAll();
    	}
        
        callback();
        return true;
    }

    @Override
    public final boolean isCancelled(){
        return status==CANCELLED;
    }

    @Override
    public final boolean isDone(){
        // True for both DONE and CANCELLED.
        return status>=DONE;
    }

    @Override
    public final boolean isFinish(){
        return status>RUNNING;
    }

    public final Throwable error(){
        return error;
    }

    @Override
    public final T get() throws InterruptedException, ExecutionException {
        sync();
        return get0();
    }

    @Override
    public final T get(long time,TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if(isFinish()){
            return get0();
        }

        long millis=unit.toMillis(time);
        // A limit that converts to zero milliseconds, such as 500 microseconds, times out at once
        // instead of waiting without limit as sync(0) would.
        if(millis>0 && sync(millis).isFinish()){
            return get0();
        }

        throw new TimeoutException();
    }

    private final T get0() throws ExecutionException{
        if(status==CANCELLED){
            throw new CancellationException();
        }
        if(error==null){
            return result;
        }

        throw new ExecutionException(error);
    }
	
}
