/*
 * Shared base for the executor services. It gives each instance a numeric id used in worker names,
 * and turns shutdown and shutdownNow into a one-time destory flag plus subclass hooks. It builds
 * submit, invokeAll and invokeAny on top of the subclass's execute. Tasks are wrapped in VFuture
 * objects, which serve both as the Runnable handed to execute and as the Future returned to
 * callers. Termination is judged by whether the threads reported by threads() are still alive.
 */
package v.common.unit.thread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import v.Shutdownable;
import v.VObject;
import v.VRunnable;
import v.common.unit.promise.PromiseCallback;
import v.common.unit.promise.SimplePromise;

abstract class VAbsExecutorService implements VObject, ExecutorService, Shutdownable {
    /**
     * Global counter, read and incremented only through the synchronized getIncNum, so instances
     * get ids 0, 1, 2 in construction order across all subclasses.
     */
    private static int incNum=0;

    protected final int executorId;
    protected Thread.UncaughtExceptionHandler exHandler;
    protected volatile boolean destory=false;


    public VAbsExecutorService(){
        this.executorId=getIncNum();
    }


    private final static synchronized int getIncNum() {
        return incNum++;
    }

    /**
     * For example, a VExecutor with id 1 names its worker 3 "VExecutor-1-worker-3".
     */
    final String getWorkerName(int i) {
        String clsName=this.getClass().getSimpleName();
        return new StringBuilder(clsName.length()+16)
                .append(clsName).append('-')
                .append(executorId).append("-worker-")
                .append(i).toString();
    }

    @Override
    public final boolean isShutdown() {
        return isDestory();
    }

    @Override
    public final void shutdown() {
        destory();
    }

    @Override
    public final List<Runnable> shutdownNow() {
        destoryNow();
        return remainTasks();
    }

    @Override
    public final void destory() {
        if(_destory()){
            destory0();
        }
    }

    @Override
    public final void destoryNow() {
        if(_destory()){
            destoryNow0();
        }
    }

    /**
     * The flag is checked twice, the second time under the lock, so only the first destory or
     * destoryNow runs its hook. Later calls see false and do nothing.
     */
    private final boolean _destory(){
        if(destory){
            return false;
        }

        synchronized(this){
            if(destory){
                return false;
            }

            return destory=true;
        }
    }

    protected void destory0(){}

    protected void destoryNow0(){}

    @Override
    public final boolean isInit() {
        return true;
    }

    @Override
    public final boolean isDestory() {
        return destory;
    }


    public final Thread.UncaughtExceptionHandler getExceptionHandler() {
        return exHandler;
    }

    public void setExceptionHandler(Thread.UncaughtExceptionHandler exHandler) {
        this.exHandler = exHandler;
    }

    /**
     * A VRunnable task receives its own failure through cause. Other failures go to the configured
     * handler, or to the thread's ThreadGroup when none is set.
     */
    protected final void handleException(Thread t,Runnable r,Throwable e){
        if(r instanceof VRunnable){
            ((VRunnable)r).cause(e);
        } else {
            Thread.UncaughtExceptionHandler handler=exHandler;
            if(handler==null){
                handler=t.getThreadGroup();
            }

            handler.uncaughtException(t, e);
        }
    }

    @Override
    public final boolean isTerminated() {
        for(Thread t:threads()) {
            if(t.isAlive()){
                return false;
            }
        }

        return true;
    }

    @Override
    public final boolean awaitTermination(long timeout,TimeUnit unit) throws InterruptedException {
        long time=unit.toMillis(timeout);
        Collection<?extends Thread> ts=new ArrayList<>(threads());// 快照: worker 退出时会从集合中移除
        int total=ts.size();
        int joined=0;

        // Joins each thread in the snapshot while the millisecond budget lasts. A thread still
        // alive after its join returns false at once. Running out of budget before every thread is
        // visited also yields false.
        for(Thread t:ts){
            if (time<=0) {
                break;
            }

            if(t.isAlive()){
                long start=System.currentTimeMillis();
                t.join(time);
                time-=System.currentTimeMillis()-start;

                if(t.isAlive()) {
                    return false;
                }
            }

            ++joined;
        }

        return joined==total;
    }

    protected abstract <T extends Thread>Collection<T> threads();

    protected abstract List<Runnable> remainTasks();

    public abstract void executeFirst(Runnable cmd);

    @Override
    public final <T> VFuture<T> submit(Callable<T>task) {
        VFuture<T>f=new VFutureCallable(task);
        this.execute(f);
        return f;
    }
    
    @Override
	public final <T>VFuture<T> submit(Runnable r, T result){
        VFuture<T>f=new VFutureRunner(r,result);
        execute(f);
        return f;
    }

	@Override
	public final Future<?> submit(Runnable r){
        return this.submit(r, null);
    }
	
	@Override
    public final <T>List<Future<T>> invokeAll(Collection<? extends Callable<T>>tasks) throws InterruptedException {
    	return invokeAll(tasks,0);    	
    }
    
    @Override
    public final <T>List<Future<T>> invokeAll(Collection<? extends Callable<T>>tasks,long timeout,TimeUnit unit) throws InterruptedException {
		return invokeAll(tasks,unit.toMillis(timeout));
	}
    
    /**
     * A time below one means no limit, and each future is waited on fully. Otherwise every wait
     * reduces a shared budget, and once it reaches zero the remaining futures are not waited on.
     */
    private final <T>List<Future<T>> invokeAll(Collection<? extends Callable<T>>tasks,long time) throws InterruptedException {
    	boolean noTimeOut=false;

    	if(time<1){
    		noTimeOut=true;
    		time=1;
    	}
    	
    	List<Future<T>>result=new LinkedList();
    	for(Callable<T>c:tasks){
    		result.add(submit(c));
    	}
    	
    	for(Future<T>f:result){
    		if(time<=0){
    			break;
    		}
    		
    		if(noTimeOut){
    			((VFuture<T>)f).sync();
    			continue;
    		}

    		long old=System.currentTimeMillis();
    		((VFuture<T>)f).sync(time);
    		time-=System.currentTimeMillis()-old;
    	}
    	// Cancelling afterwards leaves finished futures with their results, marks waiting ones as
    	// cancelled and interrupts running ones.
    	for(Future<T>f:result){
    		f.cancel(true);
    	}
    	
    	return result;
    }

	@Override
	public final <T>T invokeAny(Collection<? extends Callable<T>>tasks) throws InterruptedException, ExecutionException {
		// Passes zero, which sync treats as no limit. The timeout check requires a positive time,
		// so no TimeoutException arises here.
		try {
			return invokeAny(tasks,0);
		} catch (TimeoutException e) {}
		
		return null;
	}

	@Override
	public final <T>T invokeAny(Collection<? extends Callable<T>>tasks,long timeout,TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return invokeAny(tasks,unit.toMillis(timeout));
	}
	
	@SuppressWarnings({"unchecked","rawtypes"})
    private final <T>T invokeAny(Collection<? extends Callable<T>>tasks,long time) throws InterruptedException, ExecutionException, TimeoutException {
    	LinkedList<Future<T>>result=new LinkedList();
    	// Submission stops early once a task has already settled the shared callback, so later
    	// tasks are not submitted.
    	InvokeAnyCallback<T>ac=new InvokeAnyCallback(tasks.size());
    	
    	for(Callable<T>c:tasks){
    		if(ac.isFinish()){
    			break;
    		}

    		result.add(submit(c).addCallback(ac));
    	}
    	
    	// Waits for the first success or for every task to fail. After the others are cancelled,
    	// an unsettled callback with a positive limit means a timeout.
    	ac.sync(time);
    	for(Future<T>f:result){
    		f.cancel(true);
    	}
    	
    	if(!ac.isFinish() && time>0){
			throw new TimeoutException();
    	}
    	
    	return ac.hr().get();
    }
    
	/**
	 * Settles its promise with the first future whose error is null, or with the last failing one
	 * when the failure count reaches total. SimplePromise ignores any later succ.
	 */
	private final static class InvokeAnyCallback<T> implements PromiseCallback<VFuture<T>>{
		protected final SimplePromise<Future<T>>promise=new SimplePromise();
		private final AtomicInteger fails=new AtomicInteger();
		private final int total;

		InvokeAnyCallback(int total){
			this.total=total;
		}
	
		@Override
		public void onResult(VFuture<T> future){
			if(future.error()==null || fails.incrementAndGet()==total){
				promise.succ(future);
			}
	    }
		
		public final boolean isFinish(){
			return promise.isFinish();
		}
		
		public final boolean sync(long time) throws InterruptedException{
			return promise.sync(time).isFinish();
		}
		
		public final Future<T> hr(){
			return promise.hr();
		}
	}
    
}
