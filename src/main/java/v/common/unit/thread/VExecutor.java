/*
 * Fixed pool of VThreadLoop workers held in an array whose size is a power of two. Each task is
 * routed to a worker by masking an index, by default the task's hashCode. VFutureCallable and
 * VFutureRunner return the wrapped task's hashCode, so submitting a task picks the same worker as
 * executing that task directly. Shutdown calls and exception handlers are applied to every worker.
 */
package v.common.unit.thread;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import v.VContext;

public final class VExecutor extends VAbsExecutorService {
    private final VThreadLoop[]workers;
    private final List<VThreadLoop>threads;
    private final int mask;


    public VExecutor(){
        this(VContext.CORE_NUM_DOUBLE);
    }

    public VExecutor(int threadNum) {
        this(threadNum,true);
    }

    public VExecutor(int threadNum,boolean daemon){
        // Counts of zero or below fall back to VContext.CORE_NUM_DOUBLE. For example, 6 gives num
        // 5 with 29 leading zeros, so 1<<3 makes 8 workers and mask 7. A request of 1 gives 1<<0,
        // one worker and mask 0.
        int num=(threadNum>0?threadNum:VContext.CORE_NUM_DOUBLE)-1;
        num=Integer.numberOfLeadingZeros(num);
        
        // round the worker count up to a power of two
        mask=(num=1<<(32-num))-1;
        workers=new VThreadLoop[num];
        
        for(int i=0;i<num;i++){
            workers[i]=new VThreadLoop(getWorkerName(i), daemon);
        }

        // A fixed-size list view over the same array, used for termination checks.
        threads=Arrays.asList(workers);

        for(VThreadLoop worker:workers){
            worker.start();
        }
    }

    @Override
    public void setExceptionHandler(Thread.UncaughtExceptionHandler exHandler){
        super.setExceptionHandler(exHandler);
        
        for(Thread worker:workers){
            worker.setUncaughtExceptionHandler(exHandler);
        }
    }

    @Override
    protected final void destory0() {
        for(VThreadLoop worker:workers){
            worker.destory();
        }
    }

    @Override
    protected final void destoryNow0() {
        for(VThreadLoop worker:workers){
            worker.destoryNow();
        }
    }

    public final VThreadLoop worker(int id){
        return workers[id];
    }

    @Override
	public final void execute(Runnable cmd){
        execute(cmd.hashCode(), cmd);
    }

    public final void execute(int index,Runnable cmd){
        // Masking keeps any int, including a negative hash code, inside the array. For example,
        // index -3 with mask 7 selects worker 5.
        workers[mask&index].execute(cmd);
    }

	@Override
    public void executeFirst(Runnable cmd) {
        executeFirst(cmd.hashCode(),cmd);
    }

     public final void executeFirst(int index, Runnable cmd){
        workers[mask&index].executeFirst(cmd);
    }

    /**
     * Queues on the loop returned by VThreadLoop.curLoop(), or falls back to hash routing when
     * that returns null.
     */
    public final void localExecute(Runnable cmd){
        VThreadLoop loop=VThreadLoop.curLoop();
        if(loop==null){
            execute(cmd);
        } else {
            loop.execute(cmd);
        }
    }

    public final <T> VFuture<T> submit(int index,Callable<T>task) {
        VFuture<T>f=new VFutureCallable(task);
        execute(index,f);
        return f;
    }

    public final Future<?> submit(int index,Runnable r) {
        return submit(index,r,null);
    }
    
	public final <T>VFuture<T> submit(int index,Runnable r, T result) {
        VFuture<T>f=new VFutureRunner(r,result);
        execute(index,f);
        return f;
    }

    public final VThreadLoop.VTimerTask schedule(Runnable cmd,long delay,long period){
        return schedule(cmd.hashCode(),cmd,delay,period);
    }

    public final VThreadLoop.VTimerTask schedule(int index,Runnable cmd,long delay,long period){
        return workers[mask&index].schedule(cmd,delay,period);
    }

    /**
     * Makes the same choice as localExecute, but for timer tasks.
     */
    public final VThreadLoop.VTimerTask localschedule(Runnable cmd,long delay,long period){
        VThreadLoop loop=VThreadLoop.curLoop();
        return loop==null?schedule(cmd,delay,period):loop.schedule(cmd,delay,period);
    }

    public final int coreNum(){
        return workers.length;
    }

    @Override
    protected Collection<VThreadLoop> threads(){
        return threads;
    }

    @Override
    protected List<Runnable> remainTasks(){
        List<Runnable> ls=new LinkedList();

        for(VThreadLoop worker:workers){
            ls.addAll(worker.tasks);
        }

        return ls;
    }

}
