/*
 * Base promise that keeps a singly linked list of callbacks and lets threads block until a
 * subclass reports it is finished. Subclasses define isFinish. On completion they call _notifyAll
 * while holding the monitor, then call callback afterwards to run the registered callbacks in
 * order. A callback added after completion runs at once on the caller's thread.
 */
package v.common.unit.promise;

import v.common.util.VNode;

public abstract class VAbsPromise<T extends VAbsPromise<?>> implements VPromise<T> {
    private CallbackNode head,tail;
    /**
     * Counts threads blocked in wait, so _notifyAll can skip notifyAll when no thread is waiting.
     */
    private volatile byte waiterCount=0;

    @SuppressWarnings({"unchecked"})
    public VAbsPromise(){}

	@SuppressWarnings({"unchecked","rawtypes"})
    public VAbsPromise(PromiseCallback<T>...callbacks) {
        this();
        for(PromiseCallback cb:callbacks){
            addCallback0(cb);
        }
    }

    @Override
	@SuppressWarnings("unchecked")
    public final T sync() throws InterruptedException {
        return sync(0);
    }

    @Override
	@SuppressWarnings("unchecked")
    public final T sync(long time) throws InterruptedException {
        if(isFinish()){
            return (T)this;
        }

        // Zero or a negative time means wait without limit.
        if(time < 1){
            time = Long.MAX_VALUE;
        }

        for(;;){
        	synchronized (this) {
        	    if(isFinish()){
                    return (T)this;
                }

	        	long old=System.currentTimeMillis();
	        	// Waits in slices of at most one second and subtracts the elapsed time. For
	        	// example, time 2500 waits 1000, then 1000, then 500, and then returns unfinished.
	        	_wait(time<1000?time:1000);
	        	time-=System.currentTimeMillis()-old;
	        }
        	
            if(isFinish() || time<=0){
                return (T)this;
            }
        }
    }

    protected final void _notifyAll(){
        if(waiterCount!=0){
            notifyAll();
        }
    }

    private final void _wait(long time) throws InterruptedException{
        ++waiterCount;
        wait(time);
        --waiterCount;
    }

    @Override
    public final T addCallback(PromiseCallback<T>callback) {
        // Finishing subclasses set their status under this lock, so a callback queued here is seen
        // by the later callback() walk. If the promise has already finished, the callback runs
        // directly on this thread.
        if(!isFinish()){

            synchronized(this){
                if(!isFinish()){
                    return addCallback0(callback);
                }
            }
        }

        ((PromiseCallback)callback).onResult(this);
        return (T)this;
    }

	private T addCallback0(PromiseCallback callback) {
		CallbackNode node=new CallbackNode(callback);
        if(head==null){
            tail=head=node;
        }else{
            tail.setNext(node);
            tail=node;
        }
        return (T)this;
	}

    protected final void callback(){
        CallbackNode cur=head;

        // A RuntimeException from one callback goes to the current thread's uncaught-exception
        // handler, and the walk continues with the next node.
        while(cur!=null){
            try{
                cur.callback.onResult(this);
            }catch(RuntimeException e){
                Thread t=Thread.currentThread();
                t.getUncaughtExceptionHandler().uncaughtException(t, e);
            }finally{
                cur=cur.next();
            }
        }
    }

    protected static final class CallbackNode extends VNode<CallbackNode>{
        public final PromiseCallback callback;

        public CallbackNode(PromiseCallback callback){
            this.callback=callback;
        }

        public void setNext(CallbackNode next){
            this.next=next;
        }

    }
}
