/*
 * Pool of worker threads that share one concurrent deque. execute appends, executeFirst pushes to
 * the front, and workers poll the head. An AtomicInteger counts queued tasks, so only a submit
 * that finds the count at zero wakes a worker. Idle workers move from spinning to yielding, then
 * parking, then waiting on the queue's monitor.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.VContext;
import v.WaitStandard;

public class VSimpleExecutor extends VAbsExecutorService implements WaitStandard{
    protected final ConcurrentLinkedDeque<Runnable>queue;
    protected final AtomicInteger taskSize;
    protected final List<Worker>workers;
    protected final int coreNum;
    protected volatile int waitable;

    public VSimpleExecutor() {
        this(VContext.CORE_NUM);
    }

    public VSimpleExecutor(int coreNum) {
        this(coreNum,true);
    }

    public VSimpleExecutor(int coreNum,boolean daemon) {
        queue=new ConcurrentLinkedDeque();
        waitable=0;
        taskSize=new AtomicInteger(0);

        workers=new LinkedList();
        // At least one worker is always created, because 0 or a negative count becomes 1.
        coreNum=coreNum>1?coreNum:1;
        this.coreNum=coreNum;

        for(int i=0;i<coreNum;i++){
            workers.add(new Worker(this,getWorkerName(i),daemon));
        }

        for(Worker worker:workers){
            worker.start();
        }
    }

    @Override
    protected void destoryNow0(){
        for(Worker worker:workers){
            worker.destory();
        }

        _notifyAll();
    }

    @Override
    public void execute(Runnable cmd) {
        // Tasks submitted after destory are dropped.
        if(destory){
            return;
        }

        // getAndIncrement returns the count before adding, so a result of 0 means the queue looked
        // empty and workers may be idle.
        if(addTask(cmd)<1) {
            _notify();
        }
    }

    @Override
    public void executeFirst(Runnable cmd) {
        if(destory) {
            return;
        }

        if(addTaskFirst(cmd)<1) {
            _notify();
        }
    }

    private final int addTask(Runnable task) {
        queue.add(task);
        return taskSize.getAndIncrement();
    }

    private final int addTaskFirst(Runnable task) {
        queue.addFirst(task);
        return taskSize.getAndIncrement();
    }

    private final Runnable popTask() {
        Runnable r=queue.poll();
        
        if(r!=null) {
            taskSize.getAndDecrement();
        }
 
        return r;
    }

    public final int taskSize() {
        return taskSize.get();
    }

    public final int coreNum() {
        return coreNum;
    }

    @Override
    protected Collection<Worker>threads() {
        return workers;
    }
    
    @Override
    protected final List<Runnable>remainTasks() {
        return new LinkedList(queue);
    }


    // ---------NOTIFY-------------------------
    private void _notify() {
        synchronized(queue){
            // Setting waitable to coreNum lets parked or waiting workers see pending work even if
            // they missed the notify. The -1 that _wait then returns is what later lowers waitable
            // in the frequency==-1 branch.
            waitable=coreNum;
            queue.notify();
        }
    }

    private final void _notifyAll() {
        synchronized(queue){
            waitable=coreNum;
            queue.notifyAll();
        }
    }

    /**
     * Takes the count of consecutive empty polls and returns the next count, stopping at
     * Integer.MAX_VALUE. It returns -1 when waitable signals work. Higher counts choose costlier
     * waits.
     */
    private final int _wait(int frequency) {
        if(frequency>STOP_COUNT) {
            if(waitable>0){
                return -1;
            }

            // waitable is rechecked under the queue lock, which _notify also holds, so a notify
            // cannot slip in between the check and the wait.
            synchronized(queue) {
                if(waitable>0){
                    return -1;
                }

                // Interruption is ignored; the worker leaves its loop only when running is false,
                // or when the pool is destroyed and the queue is empty.
                try{
                    queue.wait(WAIT_MS);
                } catch(InterruptedException e){}
            }

        } else if(frequency>YIELD_COUNT) {
            LockSupport.parkNanos(PARK_NANO);
            if(waitable>0){
                return -1;
            }
        } else if(frequency>LOOP_COUNT){
            Thread.yield();
        } else if(frequency==-1){
            --waitable;
        }

        return frequency<Integer.MAX_VALUE?frequency+1:frequency;
    }


    // --------WORKER-------
    private final static class Worker extends VThread implements Destoryable {
        final VSimpleExecutor pool;
        volatile boolean running;

        Worker(VSimpleExecutor pool,String name,boolean daemon){
            super(name,daemon);

            this.pool=pool;
            this.running=true;
        }

        /**
         * Only clears the flag. A worker blocked in wait notices after _notifyAll or when its
         * timed wait ends.
         */
        public void destory() {
            running=false;
        }

        public void run0() {
            VSimpleExecutor pool=this.pool;
            Runnable task;
            int waitFrequency=0;

            while(running){
                if((task=pool.popTask())!=null){
                    try{
                        waitFrequency=0;
                        task.run();
                    }catch(Throwable e){
                        pool.handleException(this,task,e);
                    }
                }else if(pool.destory){
                    break;
                }else{
                    waitFrequency=pool._wait(waitFrequency);
                }
            }
        }

    }
}
